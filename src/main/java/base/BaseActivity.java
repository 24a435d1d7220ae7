package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every screen: an AppCompat activity, so the screens share the app theme and
 * support window features.
 */
public class BaseActivity extends AppCompatActivity {
}
