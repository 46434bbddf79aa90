package zalsaLix.driverbooker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the new-request notification. It finishes at once, which brings the app's task to
 * the front as it was left.
 */
public class SelfFinishingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
