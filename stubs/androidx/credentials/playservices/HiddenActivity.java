// Stand-in for the credentials library's hidden Play services activity; only its shortened static field is read.
package androidx.credentials.playservices;

import android.app.Activity;

public class HiddenActivity extends Activity {
    public static int c;
}
