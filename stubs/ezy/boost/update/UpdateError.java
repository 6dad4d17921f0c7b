/*
 * Stand-in for the update library's error type (the library is served by no registry). A failed
 * check changes nothing on screen here, so there are no messages to prepare.
 */
package ezy.boost.update;

import android.content.Context;

public class UpdateError {

    public static void initialize(Context context) {
    }
}
