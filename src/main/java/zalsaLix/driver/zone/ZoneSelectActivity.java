/*
 * Hosts the zone selection screen: sets the layout and title, then adds a new ZoneSelectFragment
 * into the container view on every onCreate.
 */
package zalsaLix.driver.zone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import zalsaLix.driver.R;

public class ZoneSelectActivity extends AppCompatActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zone_select);
		setTitle(R.string.zone_select);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.zone_select_container, new ZoneSelectFragment())
				.commit();
	}
}
