// Stands in for ActionBarActivity, which support library 28 no longer ships: its successor is AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
