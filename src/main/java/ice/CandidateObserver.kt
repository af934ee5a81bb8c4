package ice

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * Collects the candidates a pre-gathering connection finds into [candidates] and calls
 * [onGatheringComplete] once gathering is complete.
 */
class CandidateObserver(
    private val candidates: MutableList<IceCandidate>,
    private val onGatheringComplete: () -> Unit
) : PeerConnection.Observer {

    override fun onIceCandidate(candidate: IceCandidate) {
        synchronized(candidates) {
            candidates.add(candidate)
        }
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            onGatheringComplete()
        }
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
}
