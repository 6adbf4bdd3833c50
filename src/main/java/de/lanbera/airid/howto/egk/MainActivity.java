/*
 * Shows one screen that connects to a card terminal through DeviceConnector, reads PD and VD from
 * an inserted card with CSP and shows both as indented text. On start it registers itself as
 * DeviceListener and looks up a stored AirIDConfig: its own first, then, depending on two boolean
 * resources, another app's config through a content provider or an intent reply. A found config
 * sets defaultAirIdSet, names the device and starts the connector. Callbacks update airIdImage,
 * whose tag holds a state 0 to 3. The fetch button reads the Card kept by onCardInserted on a
 * background task.
 */
package de.lanbera.airid.howto.egk;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.lanbera.airid.howto.egk.util.AirIDPagesAdapter;
import de.lanbera.airid.howto.egk.util.AnimationManager;
import de.lanbera.airid.howto.egk.util.Constants;
import de.lanbera.airid.howto.egk.util.DialogManager;
import de.lanbera.airid.howto.egk.util.HelpingPagesAdapter;
import de.lanbera.airidcspandroid.CSP;
import de.lanbera.airidcspandroid.CSPException;
import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminalListener;
import de.lanbera.airiddriverandroid.AirIdSettings;
import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.CardType;
import de.lanbera.airiddriverandroid.DeviceDescriptor;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.utility.DeviceConnector;
import de.lanbera.airiddriverandroid.utility.DeviceListener;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This Activity demonstrates, how to configure the AirID driver with
 * an AirID that was scanned or selected before with the AirID central.
 */
public class MainActivity extends Activity implements DeviceListener {

    /**
     * Read from a boolean resource in onCreate. When true, the forget/get button can request a
     * device from another app by intent, and onActivityResult accepts the reply. If
     * configureWithSharedPreferences is also true, onStart takes that branch and sets no click
     * listener.
     */
    private boolean configureWithIntent = false ;
    /**
     * Read from a boolean resource. When true, checkAirId falls back to another app's config
     * through a content provider, and onStart strips the forget button's background and hides its
     * label.
     */
    private boolean configureWithSharedPreferences = false ;

    /**
     * The DeviceConnector that will be used for this activity.
     * After creating the DeviceConnector this activity is registered with register(DeviceListener)
     * and will be called back with an AirIdCardTerminal-instance.
     *
     * @see de.lanbera.airiddriverandroid.utility.DeviceListener for other methods that will be call
     * @see #onFound(AirIdCardTerminal)
     * @see #onCardInserted(AirIdCardTerminal, Card)
     */
    private DeviceConnector connector = null;

    /**
     * Released and set to null in logout and onDestroy, and only when it is non-null.
     */
    private CSP csp;
    /**
     * Set by onCardInserted from a terminal callback and read by the background task in fetchEgk.
     */
    private Card card;

    private DialogManager dialogManager;
    private AnimationManager animationManager;

    /**
     * Becomes true in setAndConnectTargetAirID and false in forgetAirID. The forget button click
     * and onDisconnected both branch on it.
     */
    private boolean defaultAirIdSet = false;

    /**
     * Its tag holds the state shown: 0 no device stored, 1 connecting, 2 connected without card, 3
     * card inserted. A click opens the device help pages at that index, so state 2 opens the third
     * page.
     */
    private ImageView airIdImage;
    private TextView pdTextView;
    private TextView vdTextView;
    /**
     * Written in onConnected before posting to the UI thread, so the posted Runnable reads the new
     * name. Cleared in forgetAirID.
     */
    private String deviceName;

    private TextView forgetAirIdButtonState;
    private TextView forgetAirIdButtonLabel;

    /* ------------------------------------------------------------------------------------------------------------ */
    /* LifeCycle */
    /* ------------------------------------------------------------------------------------------------------------ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connector is created once per activity instance; registration happens in onStart and
        // stopping in onStop.
        connector = new DeviceConnector(this);

        configureWithIntent = getResources().getBoolean(R.bool.configureWithIntent);
        configureWithSharedPreferences = getResources().getBoolean(R.bool.configureWithSharedPreferences);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The layout is inflated in onStart, so every view field is looked up again each time the
        // activity becomes visible, and the listeners below attach to the fresh views.
        setContentView(R.layout.activity_main);

        animationManager = new AnimationManager(this);

        airIdImage = findViewById(R.id.air_id_image);
        // Starts in state 0 until a stored config or a connection callback changes it.
        airIdImage.setTag(0);
        airIdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo(new AirIDPagesAdapter(MainActivity.this), (Integer) airIdImage.getTag());
            }
        });

        Button infoButton = findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo(new HelpingPagesAdapter(MainActivity.this), 0);
            }
        });

        TextView versionView = findViewById(R.id.version_name);

        // show the version name without its suffix
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // Example: "1.0.3-extension" becomes "1.0.3"; a name without a hyphen is shown
            // unchanged.
            if (version.contains("-")) {
                version = version.substring(0, version.indexOf("-"));
            }
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(Constants.LOG_TAG, "Unable to get package info...");
        }

        View forgetAirIdButton = findViewById(R.id.forget_air_id_button_frame);
        forgetAirIdButtonLabel = findViewById(R.id.forget_air_id_button_text);
        forgetAirIdButtonState = findViewById(R.id.forget_air_id_button_state);

        // Shared-preferences mode is checked first, so with both resource flags true the button is
        // only styled and gets no click listener.
        if (configureWithSharedPreferences) {
            forgetAirIdButton.setBackground(null);
            forgetAirIdButtonLabel.setVisibility(View.GONE);
        } else if (configureWithIntent){
            forgetAirIdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a device stored, the click offers to forget it; otherwise it tries to
                    // obtain one from shared config or from the other app.
                    if (defaultAirIdSet) {
                        showForgetAirIdDialog();
                    } else {
                        askCentralAppForActiveAirId();
                    }
                }
            });
        }

        Button fetchEGKButton = findViewById(R.id.fetch_egk_button);
        fetchEGKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchEgk();
            }
        });
        pdTextView = findViewById(R.id.pdView);
        vdTextView = findViewById(R.id.vdView);

        dialogManager = new DialogManager(this);

        // Registration must come before checkAirId, which may start the connector, so that
        // callbacks from that connection reach this activity.
        connector.register(this);

        checkBluetoothEnabled();

        // reconnect an Air ID if the device was stored
        checkAirId();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStop hides dialogs and drops the connection; onStart registers again and reconnects
        // from the stored config.
        dialogManager.hide();

        if (connector != null) {
            connector.unregisterAll();
            connector.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If release throws CSPException, the exception is logged and the field keeps its value.
        try {
            if (csp != null) {
                csp.release();
                csp = null;
            }
        } catch (CSPException e) {
            Log.e(Constants.LOG_TAG, "Exception while releasing csp", e);
        }
    }

    /* ------------------------------------------------------------------------------------------------------------ */
    /* Functions */
    /* ------------------------------------------------------------------------------------------------------------ */

    /**
     * Reading PD and VD data from card.
     */

    private void fetchEgk() {
        // The card is read off the UI thread. The progress dialog is shown before the read and
        // hidden after it, and onPostExecute handles the result on the UI thread.
        new AsyncTask<Void, Void, byte[][]>() {

            // Keeps a failure from doInBackground, so onPostExecute, which receives only the
            // result, can tell an exception from a missing file.
            private Exception exception;

            @Override
            protected void onPreExecute() {
                dialogManager.showProgressDialog(getString(R.string.reading_card), getString(R.string.importing_egk_data));
            }

            @Override
            protected byte[][] doInBackground(Void... voids) {
                byte[][] result;
                try {
                    // use CSP to read PD and VD
                    byte[] pd = CSP.getEgkPd(card);
                    byte[] vd = CSP.getEgkVd(card);

                    result = new byte[][]{pd, vd};
                } catch (Exception e) {
                    exception = e;
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(byte[][] data) {
                // Skips all UI work when the activity was destroyed while the read was running.
                if (!isDestroyed()) {
                    dialogManager.hideProgressDialog();

                    // The exception is checked first because data is null exactly when one was
                    // caught. Otherwise the array always has two slots, and either may still be
                    // null.
                    if (exception != null) {
                        // we failed with card, stay in current state...
                        dialogManager.updateInfoToast(getString(R.string.failed_to_read_egk));
                        Log.w(Constants.LOG_TAG, "Exception: ", exception);
                    } else if (data[0] == null) {
                        dialogManager.updateInfoToast(getString(R.string.failed_to_read_pd));
                        Log.w(Constants.LOG_TAG, "Failed to get PD file");
                    } else if (data[1] == null) {
                        dialogManager.updateInfoToast(getString(R.string.failed_to_read_vd));
                        Log.w(Constants.LOG_TAG, "Failed to get VD file");
                    } else {
                        Log.i("C", "Success!!!");
                        // printXml returns null on a parse failure and shows its own toast in that
                        // case.
                        pdTextView.setText(printXml(data[0]));
                        vdTextView.setText(printXml(data[1]));
                    }
                }
            }
        }.execute();
    }

    /* ------------------------------------------------------------------------------------------------------------ */
    /* DeviceListener */
    /* ------------------------------------------------------------------------------------------------------------ */

    @Override
    public void onStarted() {
    }

    @Override
    public void onScanning(String name) {
    }

    /**
     * Sets a terminal listener on the found AirID that shows a progress dialog while keys are exchanged.
     *
     * @param terminal the found device.
     */
    @Override
    public void onFound(AirIdCardTerminal terminal) {
        // Only key-exchange events are handled. Both are posted with runOnUiThread, so the dialog
        // is touched on the UI thread whatever thread calls in. onKeysExchanged hides the dialog
        // whether success is true or false.
        terminal.setTerminalListener(new AirIdCardTerminalListener() {
            @Override
            public void onBatteryLevelChanged(short value) {

            }

            @Override
            public void onUsbCableStatusChanged(short value) {

            }

            @Override
            public void onDeviceDescriptorReceived(DeviceDescriptor descriptor) {

            }

            @Override
            public void onCardOSChanged(CardType value) {

            }

            @Override
            public void onSignalStrengthChanged(short value) {

            }

            @Override
            public void onCardStatusChanged(CardStatus cardStatus) {

            }

            @Override
            public void onEncryptionStatusChanged(AirIdSettings.Encryption value) {

            }

            @Override
            public void onBondedDevicesChanged(SparseArray<String> bondedDevices, int preferredDeviceIndex) {

            }

            @Override
            public void onExchangingKeys() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.showProgressDialog(getString(R.string.exchanging_keys_title), getString(R.string.exchanging_keys_message));
                    }
                });
            }

            @Override
            public void onKeysExchanged(boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.hideProgressDialog();
                    }
                });
            }

            @Override
            public void onError(String value) {

            }
        });
    }

    @Override
    public void onPairing(AirIdCardTerminal terminal) {
    }

    @Override
    public void onPairingFailed(AirIdCardTerminal terminal) {
    }

    /**
     * Shows the name of the connected AirID as title.
     *
     * @param terminal the connected terminal
     */
    @Override
    public void onConnected(AirIdCardTerminal terminal) {
        deviceName = terminal.getName();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(deviceName);
                // State 2: connected, no card yet.
                airIdImage.setImageResource(R.drawable.airid_connected_no_card);
                airIdImage.setTag(2);
            }
        });
    }

    /**
     * Stores the inserted card for reading.
     *
     * @param terminal the terminal of this event.
     * @param card     the card that has been found
     */
    @Override
    public void onCardInserted(AirIdCardTerminal terminal, Card card) {
        // Kept for fetchEgk, which passes it to CSP on a background thread.
        this.card = card;
        Log.i(Constants.LOG_TAG, "Card inserted...");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                airIdImage.setImageResource(R.drawable.airid_connected_with_card);
                airIdImage.setTag(3);
                // State 3 and the opening animation mark a card ready for reading. Removal later
                // runs the closing animation through logout.
                animationManager.startOpeningAnimation();
            }
        });
    }

    /**
     * Clears the shown data when the card is removed.
     *
     * @param terminal the connected AirID
     */
    @Override
    public void onCardRemoved(AirIdCardTerminal terminal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                airIdImage.setTag(2);
                airIdImage.setImageResource(R.drawable.airid_connected_no_card);
                // logout clears both texts, releases any CSP and plays the closing animation.
                logout();
            }
        });
    }

    /**
     * Shows whether a stored AirID will be connected again.
     *
     * @param terminal the disconnected AirID
     */
    @Override
    public void onDisconnected(AirIdCardTerminal terminal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A stored device shows state 1 (connecting); without one the image returns to
                // state 0.
                if (defaultAirIdSet) {
                    airIdImage.setTag(1);
                    airIdImage.setImageResource(R.drawable.airid_build_connection);
                } else {
                    airIdImage.setImageResource(R.drawable.airid_not_connected_no_airid);
                    airIdImage.setTag(0);
                }
            }
        });
    }

    @Override
    public void onLost(AirIdCardTerminal terminal) {
    }

    @Override
    public void onStopped(boolean userHint) {
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onError(String messageCode) {
    }

    /* ------------------------------------------------------------------------------------------------------------ */
    /* Helper */
    /* ------------------------------------------------------------------------------------------------------------ */

    /**
     * Release resources and clear texts.
     */
    private void logout() {
        pdTextView.setText("");
        vdTextView.setText("");

        if (csp != null) {
            try {
                csp.release();
                csp = null;
            } catch (CSPException e) {
                Log.w(Constants.LOG_TAG, "Failed to release CSP", e);
            }
        }
        animationManager.startClosingAnimation();
    }

    /**
     * Asks the user to enable Bluetooth if it is not available or turned off.
     */
    private void checkBluetoothEnabled() {
        // check bluetooth adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth. In either case the system enable
        // request is started without waiting for a result.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // ask the user to enable bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }

    }

    private void forgetAirID() {
        // Stops the connector before removing this app's stored config, then resets the flag,
        // name, button texts and image to state 0. A later onDisconnected sees defaultAirIdSet
        // false and keeps state 0.
        connector.stop();
        AirIDConfig.removeSharedPreferencesInternal(this);
        defaultAirIdSet = false;
        deviceName = null;

        forgetAirIdButtonLabel.setText(R.string.get_airid);
        forgetAirIdButtonState.setText(R.string.no_airid);

        airIdImage.setImageResource(R.drawable.airid_not_connected_no_airid);
        airIdImage.setTag(0);
    }

    private void checkAirId() {
        // Lookup order: this app's own stored config first, then another app's config through the
        // content provider, but only in shared-preferences mode.
        AirIDConfig config = AirIDConfig.loadSharedPreferencesInternal(this);

        if (config != null) {
            setAndConnectTargetAirID(config);
        } else {
            // no Air ID was stored by this app
            if (configureWithSharedPreferences) {
                // check others app using shared preferences via content provider
                config = AirIDConfig.loadSharedPreferencesExternal(this);
                if (config != null) {
                    // other app has found an Air ID connect to it
                    setAndConnectTargetAirID(config);
                } else {
                    // no configuration found via the content provider
                    if (AirIDConfig.isProviderAccessible(this)) {
                        // present a toast message to ask user for a selected Air ID in central
                        dialogManager.updateInfoToast(getString(R.string.select_default_in_central));
                    } else {
                        // Central Provider not found
                        showLoadCentralFromStoreDialog();
                        dialogManager.updateInfoToast(getString(R.string.install_central));
                    }
                }
            } else {
                Log.i(Constants.LOG_TAG, "No Air ID stored");
            }
        }
    }

    private void askCentralAppForActiveAirId() {
        AirIDConfig config = AirIDConfig.loadSharedPreferences(this);
        if (config != null) {
            setAndConnectTargetAirID(config);
        } else if (configureWithIntent) {
            // When loadFromIntent returns false, the install dialog and toast are shown. When it
            // returns true, the reply arrives later in onActivityResult.
            if (!AirIDConfig.loadFromIntent(this)) {
                showLoadCentralFromStoreDialog();
                dialogManager.updateInfoToast(getString(R.string.install_central));
            }
        } else {
            showLoadCentralFromStoreDialog();
            dialogManager.updateInfoToast(getString(R.string.install_central));
        }
    }

    private void showLoadCentralFromStoreDialog() {
        dialogManager.showAlertDialog(R.string.dialog_install_central_title, R.string.dialog_install_central_message, R.string.button_yes, new Runnable() {
            @Override
            public void run() {
                try {
                    // The store app's scheme is tried first; if no activity handles it, the same
                    // page opens through the web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.lanbera.airid.central")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.lanbera.airid.central")));
                }
            }
        }, R.string.button_no);
    }

    /**
     * Called after quiting the Central app with a startActivityForResult call.
     *
     * @param requestCode the code that was given with the startActivityForResult call
     * @param resultCode  the code that was transfered with the setResult call in Central app
     * @param data        the result data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (configureWithIntent) {
            // Reached after the other app returns; a null config means no device was selected
            // there.
            AirIDConfig config = AirIDConfig.receiveIntent(this, requestCode, resultCode, data);
            if (config != null) {
                setAndConnectTargetAirID(config);
            } else {
                dialogManager.updateInfoToast(getString(R.string.select_default_in_central));
            }
        }
    }

    /**
     * Called when this activity is started again with a new intent.
     * If the intent carries the "forget" extra, the stored Air ID is forgotten.
     *
     * @param intent the intent that wants to start this Activity
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // The "forget" extra is put by showForgetAirIdDialog; only its presence matters, not its
        // value.
        String forgetExtra = intent.getStringExtra("forget");
        if (forgetExtra != null) {
            forgetAirID();
        }
    }

    private void setAndConnectTargetAirID(AirIDConfig config) {
        // The flag is set before starting, so the forget button and onDisconnected treat the
        // device as stored. The connector is then named after config.getDevice() and started.
        defaultAirIdSet = true;
        airIdImage.setImageResource(R.drawable.airid_build_connection);
        airIdImage.setTag(1);
        forgetAirIdButtonLabel.setText(R.string.forget_airid);
        forgetAirIdButtonState.setText(config.getDevice());
        connector.setName(config.getDevice());
        connector.start();
    }

    /**
     * Shows a Dialog that asks whether the stored Air ID should be forgotten.
     */
    protected void showForgetAirIdDialog() {
        AlertDialog.Builder forgetAirIdDialog = new AlertDialog.Builder(this);
        forgetAirIdDialog.setTitle(R.string.forget_airid);
        forgetAirIdDialog.setMessage(R.string.forget_airid_message);
        forgetAirIdDialog.setCancelable(true);
        forgetAirIdDialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restart this activity with the forget extra
                Intent forgetIntent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP clears any activities above an existing MainActivity in the task. The
                // forgetting itself happens in onNewIntent when the "forget" extra arrives.
                forgetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                forgetIntent.putExtra("forget", "true");
                startActivity(forgetIntent);
            }
        });
        forgetAirIdDialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing...
            }
        });
        AlertDialog dialog = forgetAirIdDialog.create();
        dialog.show();
    }

    /* ------------------------------------------------------------------------------------------------------------ */
    /* Help Window and Stores */
    /* ------------------------------------------------------------------------------------------------------------ */


    public void onApiType(View view) {
        // A null adapter makes showInfo inflate the single edge_page layout instead of a pager.
        showInfo(null, 0);
    }

    private void showInfo(PagerAdapter adapter, int startIndex) {
        View infoLayout;

        if (adapter != null) {
            infoLayout = View.inflate(this, R.layout.dialog_help, null);

            ViewPager viewPager = infoLayout.findViewById(R.id.viewpager);
            viewPager.setAdapter(adapter);
            final TextView pageCounter = infoLayout.findViewById(R.id.page_counter);
            // Kept as a final local for the page listener. The counter is one-based, so startIndex
            // 2 with 4 pages shows "3 / 4".
            final int totalPages = viewPager.getAdapter().getCount();

            viewPager.setCurrentItem(startIndex);
            pageCounter.setText(String.valueOf(startIndex + 1) + " / " + String.valueOf(totalPages));

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageCounter.setText(String.valueOf(position + 1) + " / " + String.valueOf(totalPages));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            infoLayout = View.inflate(this, R.layout.edge_page, null);
        }

        // Measuring with unspecified specs gives the layout its own natural size, which the popup
        // then takes as its width and height.
        infoLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow helpPopup = new PopupWindow(
                infoLayout,
                infoLayout.getMeasuredWidth(),
                infoLayout.getMeasuredHeight(),
                true);

        // A background drawable plus outside touch lets a tap outside the popup dismiss it, and
        // dismissing fires the listener that clears the overlay.
        helpPopup.setBackgroundDrawable(new ColorDrawable());
        helpPopup.setOutsideTouchable(true);
        helpPopup.setFocusable(true);
        helpPopup.showAtLocation(infoLayout, Gravity.CENTER, 0, 0);

        // The grey overlay is added after showing the popup. The dismiss listener removes it by
        // clearing every overlay of the content view.
        greyOutMainView();

        helpPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                findViewById(android.R.id.content).getOverlay().clear();
            }
        });
    }

    /**
     * Grey's out the Main view.
     */
    private void greyOutMainView() {
        final Drawable greyOverlay = new ColorDrawable(0x80000000);    // add a semi-transparent filter to darken the main screen
        final View mainView = findViewById(android.R.id.content);
        // The bounds use the content view's measured size so the overlay covers the whole content
        // area. A drawable without bounds has zero size and would draw nothing.
        greyOverlay.setBounds(0, 0, mainView.getMeasuredWidth(), mainView.getMeasuredHeight());
        mainView.getOverlay().add(greyOverlay);
    }

    public void showStoreApps(View view) {
        try {
            // Same scheme-then-web fallback as showLoadCentralFromStoreDialog.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Lanbera+GmbH")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Lanbera+GmbH")));
        }
    }

    public void sendMail(View view) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setType("text/html");
        mailIntent.setData(Uri.parse("mailto:support@mail.example?subject=" + getString(R.string.mail_subject)));

        // resolveActivity checks for a handler first, because startActivity throws
        // ActivityNotFoundException when there is none.
        if (mailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mailIntent);
        } else {
            // no app to handle mail
            Toast.makeText(this, "Please configure mail client...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Printing PD and VD as indented text.
     */
    private String printXml(byte[] data) {
        String result = null;
        try {
            StringBuilder builder = new StringBuilder();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the data.
            xpp.setInput(new ByteArrayInputStream(data), null);

            // -1 marks that no start tag has been seen yet. The first start tag's depth becomes
            // the base, so that tag's line gets one tab.
            int indentOffset = -1;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each start tag begins a new line except the very first, so the output
                        // has no leading newline.
                        if (builder.length() > 0) {
                            builder.append('\n');
                        }
                        if (indentOffset == -1) {
                            indentOffset = xpp.getDepth();
                        }
                        // Tabs = 1 + depth - indentOffset. With the first tag at depth 1, a child
                        // at depth 3 gets 3 tabs.
                        for (int i = 1 + xpp.getDepth() - indentOffset; i > 0; i--) {
                            builder.append('\t');
                        }
                        builder.append(xpp.getName());
                        builder.append(": ");
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        // Text, including any whitespace between tags that the parser reports as
                        // TEXT, follows the most recent "name: " prefix. End tags add nothing.
                        builder.append(xpp.getText());
                        break;
                }

                eventType = xpp.next();
            }
            result = builder.toString();
        } catch (Exception e) {
            // Any parse error shows a toast and leaves result null, which the caller passes
            // straight to setText.
            dialogManager.updateInfoToast(getString(R.string.egk_data_parsing_failed));
        }

        return result;
    }

}
