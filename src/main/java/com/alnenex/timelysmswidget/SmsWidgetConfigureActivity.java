/*
 * Lets the user configure an SMS home-screen widget. It reads the widget id from the launching
 * intent, loads stored settings into form fields, and mirrors each edit both into WidgetSettings
 * and onto a live preview drawn over the current wallpaper. Colors and opacity reach
 * WidgetSettings through its setters as they change, but settings are only written out by
 * saveSettings when the add button is pressed, which also returns RESULT_OK with the widget id and
 * broadcasts an update. For users not marked premium, a billing helper is set up asynchronously in
 * onCreate and queried for an owned premium purchase, and the premium button uses it to launch a
 * purchase. Either callback that accepts a premium purchase marks the user premium and hides the
 * button.
 */
package com.alnenex.timelysmswidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnenex.timelysmswidget.colorpicker.ColorPickerDialog;
import com.alnenex.timelysmswidget.util.IabHelper;
import com.alnenex.timelysmswidget.util.IabResult;
import com.alnenex.timelysmswidget.util.Inventory;
import com.alnenex.timelysmswidget.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class SmsWidgetConfigureActivity extends Activity {

    private Spinner mPictureType;
    private EditText mHeaderText;
    private EditText mMaxEntries;
    private EditText mExpandMaxRecords;
    /**
     * Backgrounds of the three color buttons, recolored so each button shows its current color as
     * a swatch.
     */
    private GradientDrawable mHeaderColor;
    private GradientDrawable mMainBgColor;
    private GradientDrawable mTextColor;
    /**
     * Opacity slider kept in step with the alpha byte of the background color, on a range of 0 to
     * 255.
     */
    private SeekBar mMainBgOpacity;

    /**
     * Id of the widget being configured; it stays INVALID_APPWIDGET_ID when the launching intent
     * carries none, and onCreate then finishes.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    // Views for a widget preview purpose
    private LinearLayout smsWidgetHeader;
    /**
     * All preview views are looked up again by setupUI on every onResume.
     */
    private TextView smsWidgetHeaderText;
    private ImageView smsWidgetHeaderIcon;
    private ImageView smsWidgetBackground;
    private ImageView itemContactPic;
    private ImageButton smsWidgetSendIcon;
    private TextView itemContactName;
    private TextView smsWidgetUnreadCount;
    private TextView itemSmsDateTime;
    private TextView itemSmsText;

    // premium
    private IabHelper mHelper = null;
    /**
     * Set only after setup reports success. It gates both upgradeToPremium and dispose in
     * onDestroy, so a helper whose setup failed is neither used for purchases nor disposed.
     */
    private boolean mHelperInitialized = false;

    /**
     * Checked by checkUpdatePermissions in onCreate, and requested together when any are missing.
     */
    private String[] mPermissionArray = {
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.GET_ACCOUNTS
    };

    /**
     * Product id used both to look up an owned purchase in the inventory and to launch and match a
     * new purchase.
     */
    static final String SKU_PREMIUM = "timely_sms_premium";
    /**
     * Request code for the purchase flow; onActivityResult offers each result to the helper before
     * the superclass.
     */
    private static final int RC_REQUEST = 10002;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Cancelled is set first so that backing out, or any finish before the add button, reports
        // that the widget was not configured.
        setResult(RESULT_CANCELED);
        // Stored settings are loaded before any premium check or view setup reads them.
        WidgetSettings.loadSettings(this);

        setContentView(R.layout.sms_widget_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        // If they gave us an intent without the widget id, just bail.
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // checkUpdatePermissions returns false when any permission is missing, after it has
        // requested those missing, and the screen then closes.
        if (!checkUpdatePermissions()) {
            finish();
        }

        // Billing setup runs only for users not already premium; otherwise mHelper stays null and
        // upgradeToPremium does nothing.
        if (!WidgetSettings.isPremium()) {

            String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            try {
                mHelper = new IabHelper(this, publicKey);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // Proceed only if setup succeeded and we haven't been disposed of in the meantime.
                        if (!result.isSuccess() || mHelper == null) return;

                        // Marked before the inventory query, so upgradeToPremium can proceed while
                        // the inventory is still loading.
                        mHelperInitialized = true;

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                });
            } catch (Exception e) {
                // A failure while creating or starting the helper leaves mHelperInitialized false,
                // so the premium button does nothing.
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The form and preview are rebuilt on every resume from WidgetSettings, so they show
        // values changed before the pause.
        setupUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing mHelper also makes pending billing callbacks see null and return early.
        if (mHelper != null) {
            if (mHelperInitialized)
                mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Binds each form control to its setting and to the preview. Each listener writes its setting
     * at once and updates the matching preview view.
     */
    private void setupUI() {

        String headerStr = WidgetSettings.getHeaderText();
        // A missing or empty stored header falls back to the default string, which is then shown
        // in both the preview and the edit field.
        if (headerStr == null || headerStr.isEmpty()) {
            headerStr = getResources().getString(R.string.widget_header_default);
        }

        smsWidgetBackground = findViewById(R.id.smsWidgetBackground);
        smsWidgetHeader = findViewById(R.id.smsWidgetHeader);
        smsWidgetHeaderIcon = findViewById(R.id.smsWidgetHeaderIcon);
        itemContactPic = findViewById(R.id.itemContactPic);
        smsWidgetSendIcon = findViewById(R.id.smsWidgetSendIcon);
        smsWidgetHeaderText = findViewById(R.id.smsWidgetHeaderText);
        smsWidgetUnreadCount = findViewById(R.id.smsWidgetUnreadCount);
        itemContactName = findViewById(R.id.itemContactName);
        itemSmsDateTime = findViewById(R.id.itemSmsDateTime);
        itemSmsText = findViewById(R.id.itemSmsText);

        ImageView systemWallpaper = findViewById(R.id.smsSystemWallpaper);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        // The wallpaper sits behind the preview, so chosen colors and opacity are seen against it.
        systemWallpaper.setImageDrawable(wallpaperManager.getFastDrawable());

        smsWidgetHeaderText.setText(headerStr);

        // The sample contact picture goes through SmsWidgetRemoteViewFactory.getUpdatedBitmap, the
        // same call repeated when the rounding type changes.
        itemContactPic.setImageBitmap(SmsWidgetRemoteViewFactory.getUpdatedBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.icon_contact_unknown))
        );

        smsWidgetHeader.setBackgroundColor(WidgetSettings.getHeaderColor());
        smsWidgetBackground.setBackgroundColor(WidgetSettings.getBgColor());
        updateTextObjectsColor(WidgetSettings.getTextColor());

        // Header Text
        mHeaderText = findViewById(R.id.configHeaderText);
        mHeaderText.setText(headerStr);
        // On the Next action, focus moves to the next view below; any other action is reported as
        // unhandled.
        mHeaderText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    View nextView = v.focusSearch(View.FOCUS_DOWN);
                    if (nextView != null) {
                        nextView.requestFocus(View.FOCUS_DOWN);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        mHeaderText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change updates the setting and the preview header, so an emptied field
                // stores an empty header; the next setupUI then shows the default in its place.
                WidgetSettings.setHeaderText(mHeaderText.getText().toString());
                smsWidgetHeaderText.setText(mHeaderText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Maximum Entries
        mMaxEntries = findViewById(R.id.configMaxEntries);
        mMaxEntries.setText(String.valueOf(WidgetSettings.getMaxEntries()));
        mMaxEntries.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action clamps the entry, stores it and writes the clamped value back,
                // so the field never keeps an out-of-range number; for example 80 becomes 50.
                WidgetSettings.setMaxEntries(getMaxEntries());
                mMaxEntries.setText(String.valueOf(WidgetSettings.getMaxEntries()));

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    View nextView = v.focusSearch(View.FOCUS_DOWN);
                    if (nextView != null) {
                        nextView.requestFocus(View.FOCUS_DOWN);
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Expand Maximum Records
        mExpandMaxRecords = findViewById(R.id.configExpandMaxRec);
        mExpandMaxRecords.setText(String.valueOf(WidgetSettings.getExpandMaxRecords()));
        mExpandMaxRecords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clamped against the stored maximum entries, so with max entries 10 an entry of
                // 25 is stored and shown as 9.
                WidgetSettings.setExpandMaxRecords(getExpandMaxRecords());
                mExpandMaxRecords.setText(String.valueOf(WidgetSettings.getExpandMaxRecords()));

                boolean handled = false;
                // Done hides the soft keyboard; unlike the other fields, Next is not handled here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mExpandMaxRecords.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Picture rounding type
        mPictureType = findViewById(R.id.configPictureType);
        ArrayAdapter<String> pictureTypeAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item,
                getResources().getStringArray(R.array.configPictureType));
        pictureTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPictureType.setAdapter(pictureTypeAdapter);
        // Maps the stored rounding type to a spinner position. positionToPictureType is the
        // reverse mapping, so both must follow the order of the configPictureType array.
        int itemSelected = 0;
        switch(WidgetSettings.getPictureRoundType()) {
            case Original:
                itemSelected = 0;
                break;
            case Angles:
                itemSelected = 1;
                break;
            case Circle:
                itemSelected = 2;
                break;
        }
        mPictureType.setSelection(itemSelected);
        mPictureType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The new type is stored first, and the sample picture is then rebuilt with the
                // same call used at setup.
                WidgetSettings.setPictureRoundType(positionToPictureType(position));
                // update sample picture
                itemContactPic.setImageBitmap(SmsWidgetRemoteViewFactory.getUpdatedBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.icon_contact_unknown))
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Header background color
        ImageButton headerColorBtn = findViewById(R.id.configHeaderColor);
        // The button background is cast to GradientDrawable and tinted as a swatch of the stored
        // color.
        mHeaderColor = (GradientDrawable)headerColorBtn.getBackground();
        mHeaderColor.setColor(WidgetSettings.getHeaderColor());
        headerColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the stored color; its callback updates the setting, the
                // swatch and the preview header together.
                new ColorPickerDialog(SmsWidgetConfigureActivity.this, WidgetSettings.getHeaderColor(), new ColorPickerDialog.ColorSelectedCallback() {
                    @Override
                    public void onColorSelected(int color) {
                        WidgetSettings.setHeaderColor(color);
                        mHeaderColor.setColor(color);
                        smsWidgetHeader.setBackgroundColor(color);
                    }
                });
            }
        });

        // Main Background color
        ImageButton mainBgColorBtn = findViewById(R.id.configMainBgColor);
        mMainBgColor = (GradientDrawable)mainBgColorBtn.getBackground();
        mMainBgColor.setColor(WidgetSettings.getBgColor());
        mainBgColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ColorPickerDialog(SmsWidgetConfigureActivity.this, WidgetSettings.getBgColor(), new ColorPickerDialog.ColorSelectedCallback() {
                    @Override
                    public void onColorSelected(int color) {
                        WidgetSettings.setBgColor(color);
                        mMainBgColor.setColor(color);
                        smsWidgetBackground.setBackgroundColor(color);
                        // A picked color carries its own alpha, so the slider moves to match;
                        // alpha 128 puts it at 128. mMainBgOpacity is assigned further below, but
                        // this callback only runs after a click, by which time it is set.
                        mMainBgOpacity.setProgress(Color.alpha(color));
                    }
                });
            }
        });

        // Background Opacity
        mMainBgOpacity = findViewById(R.id.configMainBgOpacity);
        // The range matches the 0 to 255 alpha byte of an ARGB color.
        mMainBgOpacity.setMax(255);
        mMainBgOpacity.setProgress(Color.alpha(WidgetSettings.getBgColor()));
        mMainBgOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Keeps the red, green and blue of the stored background and replaces only alpha:
                // for 0x80112233 and slider 255, the new color is 0xFF112233.
                int bgColor = WidgetSettings.getBgColor();
                int newColor = Color.argb(i,Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                WidgetSettings.setBgColor(newColor);
                smsWidgetBackground.setBackgroundColor(newColor);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Text Color
        ImageButton textColorBtn = findViewById(R.id.configTextColor);
        mTextColor = (GradientDrawable)textColorBtn.getBackground();
        mTextColor.setColor(WidgetSettings.getTextColor());
        textColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ColorPickerDialog(SmsWidgetConfigureActivity.this, WidgetSettings.getTextColor(), new ColorPickerDialog.ColorSelectedCallback() {
                    @Override
                    public void onColorSelected(int color) {
                        WidgetSettings.setTextColor(color);
                        mTextColor.setColor(color);
                        // The text color also tints both preview icons.
                        updateTextObjectsColor(color);
                    }
                });
            }
        });

        // To Premium button
        if (WidgetSettings.isPremium()) {
            // Hidden with INVISIBLE, so the button still takes its space in the layout.
            findViewById(R.id.premium_button).setVisibility(View.INVISIBLE);
        } else {
            Button button = (Button) findViewById(R.id.premium_button);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upgradeToPremium();
                }
            });
        }

        // Add Widget button
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // save settings
                WidgetSettings.setHeaderText(mHeaderText.getText().toString());
                WidgetSettings.setMaxEntries(getMaxEntries());
                // Must follow setMaxEntries, because getExpandMaxRecords clamps against the stored
                // maximum entries.
                WidgetSettings.setExpandMaxRecords(getExpandMaxRecords());
                WidgetSettings.setPictureRoundType(positionToPictureType(mPictureType.getSelectedItemPosition()));
                // Settings are persisted only here; colors and opacity were already written to
                // WidgetSettings by their listeners.
                WidgetSettings.saveSettings(SmsWidgetConfigureActivity.this);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The host receives the same id it passed in, together with RESULT_OK.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                // update widget
                sendUpdateWidgetBroadcast();
                // close configuration screen
                SmsWidgetConfigureActivity.this.finish();
            }
        });
    }

    /**
     * Any unlisted position, including -1 when the spinner has no selection, falls to the default
     * case and maps to Original.
     */
    private WidgetSettings.PictureRoundingType positionToPictureType(int pos) {
        WidgetSettings.PictureRoundingType itemSelected;
        switch(pos) {
            default:
            case 0:
                itemSelected = WidgetSettings.PictureRoundingType.Original;
                break;
            case 1:
                itemSelected = WidgetSettings.PictureRoundingType.Angles;
                break;
            case 2:
                itemSelected = WidgetSettings.PictureRoundingType.Circle;
                break;
        }
        return itemSelected;
    }

    /**
     * Parses the field and clamps it to 3 through 50. An unparsable or empty field takes the
     * stored value, which is clamped too; for example "2" gives 3, and "abc" with a stored 10
     * gives 10.
     */
    private int getMaxEntries() {
        int res;
        try {
            res = Integer.parseInt(mMaxEntries.getText().toString());
        } catch (NumberFormatException e) {
            // An empty field keeps the current value
            res = WidgetSettings.getMaxEntries();
        }
        if (res < 3) {
            res = 3;
        } else if (res > 50) {
            res = 50;
        }
        return res;
    }

    /**
     * Clamps to 1 through one less than the stored maximum entries, so the expanded count stays
     * below the entry count. With max entries 3 the range is 1 to 2, and "abc" falls back to the
     * stored value before clamping.
     */
    private int getExpandMaxRecords() {
        int res;
        try {
            res = Integer.parseInt(mExpandMaxRecords.getText().toString());
        } catch (NumberFormatException e) {
            // An empty field keeps the current value
            res = WidgetSettings.getExpandMaxRecords();
        }
        if (res < 1) {
            res = 1;
        } else if (res > (WidgetSettings.getMaxEntries() - 1)) {
            res = WidgetSettings.getMaxEntries() - 1;
        }
        return res;
    }

    /**
     * Applies one color to the two preview icons as a color filter and to the five preview text
     * views.
     */
    private void updateTextObjectsColor(int color) {
        smsWidgetHeaderIcon.setColorFilter(color);
        smsWidgetSendIcon.setColorFilter(color);

        smsWidgetHeaderText.setTextColor(color);
        smsWidgetUnreadCount.setTextColor(color);
        itemContactName.setTextColor(color);
        itemSmsDateTime.setTextColor(color);
        itemSmsText.setTextColor(color);
    }

    private void sendUpdateWidgetBroadcast() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(Constants.KEY_WIDGET_IDS, new int[] {mAppWidgetId});
        // The broadcast carries only this widget's id, in a one-element array under
        // Constants.KEY_WIDGET_IDS.
        sendBroadcast(intent);
    }

    // permissions
    private boolean checkUpdatePermissions() {

        // Every permission not yet granted is collected and all are requested in one call with
        // request code 1. The result is true only when all three were already granted.
        boolean haveAllPermissions = true;
        List<String> requestPermissions = new ArrayList<>();

        for(String permissionItem : mPermissionArray) {
            if (ContextCompat.checkSelfPermission(this, permissionItem) != PackageManager.PERMISSION_GRANTED) {
                haveAllPermissions = false;
                requestPermissions.add(permissionItem);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionItem)) { }
            }
        }
        if (!haveAllPermissions) {
            ActivityCompat.requestPermissions(
                    this,
                    requestPermissions.toArray(new String[requestPermissions.size()]),
                    1
            );
        }

        return haveAllPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the name of the last account with a non-empty name among accounts of type
     * com.google, or an empty string when there is none. This string is the purchase payload.
     */
    public String getAccountName() {

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        String acctName = "";
        for (Account account : accounts) {
            if (account.name != null && !account.name.isEmpty()) {
                acctName = account.name;
            }
        }
        return acctName;
    }

    public void upgradeToPremium() {

        // Does nothing until billing setup has succeeded, so taps before setup completes, or after
        // a failed setup, are ignored.
        if ((mHelper != null) && (mHelperInitialized)) {
            // The account name is sent as the developer payload and compared again by
            // verifyDeveloperPayload when a purchase comes back.
            String payload = getAccountName();
            mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The helper gets the first chance at each result; only results it does not handle are
        // passed to the superclass.
        if ((mHelper != null) && (!mHelper.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Restores premium from a purchase found in the inventory, provided its payload matches the
     * current account name.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // Update premium status

            if ((premiumPurchase != null) && (verifyDeveloperPayload(premiumPurchase))) {
                // The button is hidden and the flag set directly, without waiting for another
                // setupUI.
                Toast.makeText(SmsWidgetConfigureActivity.this, getResources().getString(R.string.purchase_restored), Toast.LENGTH_SHORT).show();

                // Disable premium button
                findViewById(R.id.premium_button).setVisibility(View.INVISIBLE);
                // Set purchased
                WidgetSettings.setIsPremium(true);
                // Refresh menu
                SmsWidgetConfigureActivity.this.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Accepts a purchase only when its payload equals the name from getAccountName, so a purchase
     * whose payload names another account is rejected.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(getAccountName());
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                // The failure result is appended to the message text.
                Toast.makeText(SmsWidgetConfigureActivity.this, getResources().getString(R.string.purchase_failure)+result, Toast.LENGTH_SHORT).show();
                return;
            }

            // A purchase whose payload does not match is reported and leaves premium unset.
            if (!verifyDeveloperPayload(purchase)) {
                Toast.makeText(SmsWidgetConfigureActivity.this, getResources().getString(R.string.purchase_failure_auth), Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the premium product unlocks features; a successful purchase of any other
            // product changes nothing.
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought premium, congratulate user and unlock premium features
                Toast.makeText(SmsWidgetConfigureActivity.this, getResources().getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();

                // Disable premium button
                findViewById(R.id.premium_button).setVisibility(View.INVISIBLE);
                // Set purchased
                WidgetSettings.setIsPremium(true);
                // Refresh menu
                SmsWidgetConfigureActivity.this.invalidateOptionsMenu();

            }

        }
    };


}
