/*
 * Opens the camera capture screen, then turns its scan result into a detail screen. A successful
 * result carries the license image and an optional portrait as byte arrays, plus text fields.
 * onActivityResult writes the images to newly named files under external storage via newFilePaths
 * and ImageUtils.writeFile. It then starts FrontActivity with those paths and the text fields
 * copied under the same keys. newFilePaths must run before the writes, since it sets both path
 * fields, and back must be pressed twice within two seconds to leave.
 */
package com.welsaro.ocrdrivinglicensedemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welsaro.ocrdrivinglicense.CameraCaptureActivity;
import com.welsaro.ocrdrivinglicensedemo.R;
import com.welsaro.ocrdrivinglicensedemo.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the capture screen; onActivityResult acts only on results carrying it and
     * ignores any other.
     */
    public static final int TAKE_PHOTO = 1;
    private String mPreprocessDrivingLicensePath;
    private String mPreprocessPortraitPath;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show it.
     */
    private long backKeyClickTime = 0;
    private ImageButton mAbout;
    private ImageButton mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAbout = findViewById(R.id.about);
        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        mCamera = findViewById(R.id.camera);
        mCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CameraCaptureActivity.class);
                // The result comes back to onActivityResult under TAKE_PHOTO.
                startActivityForResult(intent, TAKE_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO:
                // Only SUCCESS carries a scan result. CANCELED ends quietly, and any other code is
                // shown to the user as an error.
                if (resultCode == CameraCaptureActivity.SUCCESS) {
                    // New names are picked before writing, so each scan writes its own pair of
                    // files instead of reusing the previous paths.
                    newFilePaths();
                    // 写文件
                    byte[] drivingLicenseBitmap = data.getByteArrayExtra("driving_license_bitmap");
                    ImageUtils.writeFile(mPreprocessDrivingLicensePath, drivingLicenseBitmap);
                    byte[] portraitBitmap = data.getByteArrayExtra("portrait_bitmap");
                    // The portrait is optional; when it is absent nothing is written, yet its path
                    // is still passed on below.
                    if (portraitBitmap != null) {
                        ImageUtils.writeFile(mPreprocessPortraitPath, portraitBitmap);
                    }

                    Intent intent = new Intent(MainActivity.this, FrontActivity.class);
                    intent.putExtra("front_driving_license_path", mPreprocessDrivingLicensePath);
                    intent.putExtra("portrait_path", mPreprocessPortraitPath);
                    intent.putExtra("name", data.getStringExtra("name"));
                    intent.putExtra("gender", data.getStringExtra("gender"));
                    intent.putExtra("nationality", data.getStringExtra("nationality"));
                    intent.putExtra("birthday", data.getStringExtra("birthday"));
                    intent.putExtra("issue_date", data.getStringExtra("issue_date"));
                    intent.putExtra("address", data.getStringExtra("address"));
                    intent.putExtra("license_number", data.getStringExtra("license_number"));
                    intent.putExtra("class", data.getStringExtra("class"));
                    intent.putExtra("valid_from", data.getStringExtra("valid_from"));
                    intent.putExtra("valid_for", data.getStringExtra("valid_for"));
                    intent.putExtra("valid_date", data.getStringExtra("valid_date"));
                    intent.putExtra("issued_by", data.getStringExtra("issued_by"));
                    startActivity(intent);
                } else if (resultCode != CameraCaptureActivity.CANCELED) {
                    Toast.makeText(this, String.format(Locale.CHINA, "错误码: %d", resultCode), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A press more than 2000 ms after the recorded one shows the hint and records its time,
        // while a press within 2000 ms finishes. For example, presses at 0 ms and 1500 ms exit;
        // with presses at 0 ms and 2500 ms, the second only shows the hint again.
        if (System.currentTimeMillis() - backKeyClickTime > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            backKeyClickTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private void newFilePaths() {
        String randomFileName = getRandomFileName();
        // Shared stem for both files, <external storage>/ocrdrivinglicensedemo/<name>, which gives
        // <stem>.jpg for the license and <stem>_portrait.jpg for the portrait.
        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocrdrivinglicensedemo/" + randomFileName;
        mPreprocessDrivingLicensePath = basePath + ".jpg";
        mPreprocessPortraitPath = basePath + "_portrait.jpg";
    }

    public static String getRandomFileName() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String date = simpleDateFormat.format(new Date());
        Random random = new Random();
        // nextDouble lies in [0, 1), so multiplying by 90000 and truncating gives 0 to 89999, and
        // adding 10000 gives 10000 to 99999. For example, 0.5 yields 55000.
        int randomNumber = (int) (random.nextDouble() * (99999 - 10000 + 1)) + 10000;// 获取5位随机数
        // The number comes first, then the yyyyMMdd date, so every name is 13 digits.
        return randomNumber + date;
    }
}
