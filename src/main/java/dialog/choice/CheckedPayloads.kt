package dialog.choice

/** Payloads of a partial rebind that only checks or unchecks an item's radio button. */
enum class CheckedPayloads {
  CHECKED,
  UNCHECKED,
}
