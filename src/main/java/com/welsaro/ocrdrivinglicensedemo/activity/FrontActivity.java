/*
 * Shows one scanned driving license from the extras of the Intent that started it. The license and
 * portrait images are decoded from file paths through ImageUtils.compressImageFromFile, and each
 * text field is copied into its TextView. The validity block shows either a single valid date or a
 * valid-from and valid-for pair, chosen by whether the valid_date extra is empty. All of this
 * happens once in onCreate, and the back handler only finishes the screen.
 */
package com.welsaro.ocrdrivinglicensedemo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicensedemo.R;
import com.welsaro.ocrdrivinglicensedemo.util.ImageUtils;

public class FrontActivity extends BaseActivity {
    private static final String TAG = FrontActivity.class.getSimpleName();

    private ImageView mFrontDrivingLicense;
    private String mFrontDrivingLicensePath;
    private ImageView mPortrait;
    private String mPortraitPath;
    private TextView mName;
    private TextView mGender;
    private TextView mNationality;
    private TextView mBirthday;
    private TextView mIssueDate;
    private TextView mAddress;
    private TextView mLicenseNumber;
    private TextView mDrivingClass;
    private TextView mIssuedBy;
    private TextView mValidFrom;
    private TextView mValidFor;
    private TextView mValidDate;
    private LinearLayout mValidFromForLayout;
    private LinearLayout mValidDateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front);

        mFrontDrivingLicense = findViewById(R.id.front_driving_license);
        // The image arrives as a path to a file the caller wrote, not as pixels inside the Intent.
        mFrontDrivingLicensePath = getIntent().getStringExtra("front_driving_license_path");
        mFrontDrivingLicense.setImageBitmap(ImageUtils.compressImageFromFile(mFrontDrivingLicensePath));

        mPortrait = findViewById(R.id.portrait);
        // MainActivity passes this path even when it wrote no portrait file, because that scan
        // returned no portrait.
        mPortraitPath = getIntent().getStringExtra("portrait_path");
        mPortrait.setImageBitmap(ImageUtils.compressImageFromFile(mPortraitPath));

        // Each key must match the one MainActivity puts, such as "class" for the driving class
        // rather than a name like "driving_class".
        mName = findViewById(R.id.name);
        mName.setText(getIntent().getStringExtra("name"));
        mGender = findViewById(R.id.gender);
        mGender.setText(getIntent().getStringExtra("gender"));
        mNationality = findViewById(R.id.nationality);
        mNationality.setText(getIntent().getStringExtra("nationality"));
        mBirthday = findViewById(R.id.birthday);
        mBirthday.setText(getIntent().getStringExtra("birthday"));
        mIssueDate = findViewById(R.id.issue_date);
        mIssueDate.setText(getIntent().getStringExtra("issue_date"));
        mAddress = findViewById(R.id.address);
        mAddress.setText(getIntent().getStringExtra("address"));
        mLicenseNumber = findViewById(R.id.license_number);
        mLicenseNumber.setText(getIntent().getStringExtra("license_number"));
        mDrivingClass = findViewById(R.id.driving_class);
        mDrivingClass.setText(getIntent().getStringExtra("class"));
        mIssuedBy = findViewById(R.id.issued_by);
        mIssuedBy.setText(getIntent().getStringExtra("issued_by"));

        mValidFrom = findViewById(R.id.valid_from);
        mValidFor = findViewById(R.id.valid_for);
        mValidDate = findViewById(R.id.valid_date);
        mValidFromForLayout = findViewById(R.id.valid_from_for_layout);
        mValidDateLayout = findViewById(R.id.valid_date_layout);
        // The extra must be present, since isEmpty is called on it directly.
        String validDate = getIntent().getStringExtra("valid_date");
        // Exactly one of the two validity layouts ends up visible. An empty valid_date shows the
        // from/for pair and hides the single date; any other value shows that date and hides the
        // pair.
        if (validDate.isEmpty()) {
            mValidFrom.setText(getIntent().getStringExtra("valid_from"));
            mValidFor.setText(getIntent().getStringExtra("valid_for"));
            mValidFromForLayout.setVisibility(View.VISIBLE);
            mValidDateLayout.setVisibility(View.GONE);
        } else {
            mValidDate.setText(validDate);
            mValidDateLayout.setVisibility(View.VISIBLE);
            mValidFromForLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes this screen; the View parameter gives it the signature of a click handler.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }
}
