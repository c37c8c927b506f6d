package mobi.brivazo.dnschanger.rs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher, and what the service's notification opens: it leads to the three screens.
 */
public class StartActivity extends AppCompatActivity {
    // Set while a speed test scans, so that a refresh waits for it to end.
    public static boolean isScanRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        OpenOnClick(R.id.start_btn_connect, DNSConnectActivity.class);
        OpenOnClick(R.id.start_btn_speed_test, SpeedTestActivity.class);
        OpenOnClick(R.id.start_btn_dns_info, DNSConnectInfoActivity.class);
    }

    private void OpenOnClick(int button_id, final Class<?> screen) {
        findViewById(button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StartActivity.this, screen));
            }
        });
    }
}
