/*
 * Contract that builds a launch Intent from an input and parses the result code and Intent back,
 * with no immediate result by default.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import result.ImmediateResult;

public abstract class ResultContract {

    public abstract Intent createIntent(Context context, Object obj);

    public ImmediateResult getSynchronousResult(Context context, Object obj) {
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);
}
