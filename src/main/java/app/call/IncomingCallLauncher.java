/*
 * Opens the incoming-call screen marked as already accepted, passing the call id, user id and
 * duration in minutes as intent extras.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravinex.camera.IncomingCallActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IncomingCallLauncher implements Function0<Unit> {
    public final Context context;
    public final String callId;
    public final int userId;
    public final int durationMinutes;

    public IncomingCallLauncher(Context ctx, String id, int uid, int minutes) {
        this.context = ctx;
        this.callId = id;
        this.userId = uid;
        this.durationMinutes = minutes;
    }

    @Override
    public final Unit invoke() {
        Log.d("CallActionReceiver", "Call answered successfully");
        Context ctx = this.context;
        Intent intent = new Intent(ctx, IncomingCallActivity.class);
        // NEW_TASK lets the activity start from a context that is not an activity. CLEAR_TOP
        // clears any activities stacked above an existing instance of the screen in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("call_id", this.callId);
        intent.putExtra("user_id", this.userId);
        intent.putExtra("duration_minutes", this.durationMinutes);
        // The accepted extra is always true from this launcher.
        intent.putExtra("accepted", true);
        ctx.startActivity(intent);
        return Unit.INSTANCE;
    }
}
