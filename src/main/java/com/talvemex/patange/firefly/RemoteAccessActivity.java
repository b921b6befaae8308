/*
 * Lets the user review and edit a room's remote-access settings (static IP toggle, IP address,
 * port, DDNS host and an alternate network name) and hands the edited values back to the caller.
 * onCreate reads the current values from the launching Intent into the *Old fields, fills each
 * input and locks or unlocks it, then attaches listeners. Every checkbox toggle, expand or
 * collapse click, text change or editor action runs checkValidData, which compares the inputs with
 * the *Old fields, sets enableSaveButton and invalidates the menu so that onPrepareOptionsMenu
 * enables or dims Save. Pressing Save packs the values into a result Intent and finishes.
 */
package com.talvemex.patange.firefly;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class RemoteAccessActivity extends AppCompatActivity {
    // Name of the home network
    private EditText homeSSID;
    private EditText ipAddress, portNumber, homeDDNS, homeAltSSID;
    private TextView staticIPNote;
    private View altNetwork, remoteAccessInput;
    private CheckBox staticIP;
    private ImageView expandMore, expandLess;

    /**
     * Read by onPrepareOptionsMenu; only checkValidData and the static-IP-off branches write it,
     * so the Save item follows the most recent check.
     */
    private Boolean enableSaveButton = false;

    /**
     * These hold the values received from the launching Intent in onCreate, and checkValidData
     * uses them as the baseline, so Save is offered only when the inputs differ from them in the
     * ways it checks; onCreate replaces these defaults as soon as it reads the extras.
     */
    private String ssidHome = "not_found";
    private String ssidHomeAltOld = "not_found";
    boolean staticIPOld = false;
    private String ipAddressOld = "not_found", portOld = "not_found";
    private String dDNSHomeOld = "not_found";
    private String roomName = "not_found";
    /**
     * A value of homeConn switches the screen to a mode where only DDNS and the alternate network
     * are edited; in every case the ID is passed back unchanged with the result.
     */
    private String roomID = "00:00:00:00:00:00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_access);
        Intent remoteAccess = getIntent();
        ssidHome = remoteAccess.getStringExtra("HOME_SSID");
        ssidHomeAltOld = remoteAccess.getStringExtra("HOME_ALT_SSID");
        ipAddressOld = remoteAccess.getStringExtra("IP_ADDRESS_OLD");
        portOld = remoteAccess.getStringExtra("PORT_OLD");
        dDNSHomeOld = remoteAccess.getStringExtra("DDNS_OLD");
        staticIPOld = remoteAccess.getBooleanExtra("STATIC_IP_OLD", false);
        roomName = remoteAccess.getStringExtra("com.firefly.ROOM_NAME");
        roomID = remoteAccess.getStringExtra("com.firefly.ROOM_ID");

        // set title for the recent apps list
        // Versions prior to Lollipop will ignore this
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription (
                    getString(R.string.app_name),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.firefly_logo),
                    Color.parseColor("#208bf8") );
            setTaskDescription(taskDesc);
        }

        setTitle("Remote Access");

        // The caller uses not_found to mean no alternate network; it is shown here as an empty
        // field, and Save maps an empty field back to not_found.
        if(ssidHomeAltOld.equals("not_found")) ssidHomeAltOld = "";

        staticIPNote = findViewById(R.id.staticIPNote);
        homeSSID = findViewById(R.id.networkName);
        // The home network name is shown for reference only and cannot be edited.
        homeSSID.setEnabled(false);
        homeSSID.setTextColor(Color.GRAY);
        ipAddress = findViewById(R.id.ipAddress);
        portNumber = findViewById(R.id.portNumber);
        homeDDNS = findViewById(R.id.enterDDNS);
        staticIP = findViewById(R.id.staticIP);
        homeAltSSID = findViewById(R.id.networkNameAlt);
        expandMore = findViewById(R.id.expandMore);
        expandLess = findViewById(R.id.expandLess);
        altNetwork = findViewById(R.id.AltNetworkName);
        remoteAccessInput = findViewById(R.id.RemoteAccessInputs);

        // The tinted checkbox drawable is kept in button and recoloured by the static-IP branches
        // and by the listener, so the box shows the accent color when checked and gray when not.
        Drawable button = ContextCompat.getDrawable(this, R.drawable.abc_btn_check_material);
        button.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

        staticIP.setButtonDrawable(button);

        // The fields are filled before any listeners are attached, so these setText and setChecked
        // calls trigger no checks; checkValidData is run once, explicitly, afterwards.
        homeSSID.setText(ssidHome);
        ipAddress.setText(ipAddressOld);
        portNumber.setText(portOld);
        homeDDNS.setText(dDNSHomeOld);
        staticIP.setChecked(staticIPOld);
        homeAltSSID.setText(ssidHomeAltOld);
        homeAltSSID.setEnabled(false);
        homeAltSSID.setTextColor(Color.GRAY);
        // The alternate-network row starts hidden and read-only; the expandMore arrow reveals it.
        altNetwork.setVisibility(View.GONE);

        // With static IP on, IP, port and DDNS are editable; with it off they are reset to the
        // received values and locked, the same as in the checkbox listener below.
        if(staticIPOld) {
            staticIPNote.setText("Modifying these fields may cause firefly to stop functioning");
            ipAddress.setEnabled(true);
            ipAddress.setTextColor(Color.BLACK);
            portNumber.setEnabled(true);
            portNumber.setTextColor(Color.BLACK);
            homeDDNS.setEnabled(true);
            homeDDNS.setTextColor(Color.BLACK);
            button.setColorFilter(Color.parseColor("#208bf8"), PorterDuff.Mode.SRC_ATOP);
        } else {
            staticIPNote.setText(" ");
            ipAddress.setText(ipAddressOld);
            ipAddress.setEnabled(false);
            ipAddress.setTextColor(Color.GRAY);
            portNumber.setText(portOld);
            portNumber.setEnabled(false);
            portNumber.setTextColor(Color.GRAY);
            homeDDNS.setText(dDNSHomeOld);
            homeDDNS.setEnabled(false);
            homeDDNS.setTextColor(Color.GRAY);
            enableSaveButton = false;
            button.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

        // This runs after the static-IP branch so that for homeConn, DDNS and the alternate
        // network are editable whatever the static-IP state, while the remote-access inputs are
        // hidden.
        if(roomID.equals("homeConn")) {
            remoteAccessInput.setVisibility(View.GONE);
            homeDDNS.setEnabled(true);
            homeDDNS.setTextColor(Color.BLACK);
            homeAltSSID.setEnabled(true);
            homeAltSSID.setTextColor(Color.BLACK);
        }
        
        checkValidData();

        expandMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding only unlocks the alternate network field and leaves its text as it is.
                expandMore.setVisibility(View.GONE);
                altNetwork.setVisibility(View.VISIBLE);
                homeAltSSID.setEnabled(true);
                homeAltSSID.setTextColor(Color.BLACK);
                checkValidData();
            }
        });

        expandLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing restores the received alternate network name and discards any edit,
                // so checkValidData no longer sees an alternate-network change.
                altNetwork.setVisibility(View.GONE);
                homeAltSSID.setText(ssidHomeAltOld);
                homeAltSSID.setEnabled(false);
                homeAltSSID.setTextColor(Color.GRAY);
                expandMore.setVisibility(View.VISIBLE);
                checkValidData();
            }
        });

        staticIP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the box is unchecked, the received IP, port and DDNS are restored. Those
                // setText calls fire the text watchers too, and the final checkValidData sees the
                // reset values.
                if(isChecked) {
                    staticIPNote.setText("Modifying these fields may cause firefly to stop functioning");
                    ipAddress.setEnabled(true);
                    ipAddress.setTextColor(Color.BLACK);
                    portNumber.setEnabled(true);
                    portNumber.setTextColor(Color.BLACK);
                    homeDDNS.setEnabled(true);
                    homeDDNS.setTextColor(Color.BLACK);
                    button.setColorFilter(Color.parseColor("#208bf8"), PorterDuff.Mode.SRC_ATOP);
                } else {
                    staticIPNote.setText(" ");
                    ipAddress.setText(ipAddressOld);
                    ipAddress.setEnabled(false);
                    ipAddress.setTextColor(Color.GRAY);
                    portNumber.setText(portOld);
                    portNumber.setEnabled(false);
                    portNumber.setTextColor(Color.GRAY);
                    homeDDNS.setText(dDNSHomeOld);
                    homeDDNS.setEnabled(false);
                    homeDDNS.setTextColor(Color.GRAY);
                    enableSaveButton = false;
                    button.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                }
                checkValidData();
            }
        });

        // Returning false leaves the action unconsumed, so the keyboard's default action still
        // runs after the check; the other fields' editor listeners do the same.
        ipAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {                checkValidData();
                return false;
            }
        });
        // Each change to the text re-runs the check, so Save follows the edits keystroke by
        // keystroke.
        ipAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidData();
            }
        });
        portNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkValidData();
                return false;
            }
        });
        portNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidData();
            }
        });
        homeDDNS.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {                checkValidData();
                return false;
            }
        });
        homeDDNS.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidData();
            }
        });
        homeAltSSID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {                checkValidData();
                return false;
            }
        });
        homeAltSSID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValidData();
            }
        });
    }

    private void checkValidData() {
        boolean staticIPNew = staticIP.isChecked();
        String ipAddressNew = ipAddress.getText().toString().trim();
        String portNew = portNumber.getText().toString().trim();
        String dDNSNew = homeDDNS.getText().toString().trim();
        String altNetworkNew = homeAltSSID.getText().toString().trim();
        enableSaveButton = false;

        if(staticIPNew) {
            if(!(ipAddressNew.equals("") || portNew.equals("") || dDNSNew.equals(""))) {
                if(!staticIPOld) {
                    enableSaveButton = true;
                } else {
                    if(!ipAddressNew.equals(ipAddressOld) || !portNew.equals(portOld) || !dDNSNew.equals(dDNSHomeOld) || !altNetworkNew.equals(ssidHomeAltOld)) {
                        enableSaveButton = true;
                    }
                }
            }
        } else {
            if(staticIPOld) {
                enableSaveButton = true;
            } else if(!altNetworkNew.equals(ssidHomeAltOld)) {
                enableSaveButton = true;
            }
        }

        // For homeConn, a change to DDNS or the alternate network enables Save on its own, even if
        // the checks above left it false; this step never disables it.
        if (roomID.equals("homeConn")) {
            if (!dDNSNew.equals(dDNSHomeOld) || !altNetworkNew.equals(ssidHomeAltOld)) {
                enableSaveButton = true;
            }
        }

        // Makes the system call onPrepareOptionsMenu again, which applies enableSaveButton to the
        // Save item.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_remote_access, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A disabled Save item stays visible, but its icon is dimmed to alpha 100 out of 255.
        if(enableSaveButton) {
            menu.findItem(R.id.action_save).setEnabled(true).getIcon().setAlpha(255);
        } else {
            menu.findItem(R.id.action_save).setEnabled(false).getIcon().setAlpha(100);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up leaves through the back handling without setting a result, so the caller gets
            // none of the edited values.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                boolean staticIPNew = staticIP.isChecked();
                // With static IP off, empty IP, port and DDNS are returned, not the received
                // values. "homeConn" keeps DDNS editable, so its DDNS is always returned.
                String ipAddressNew = "", portNew = "", dDNSNew = "";

                if (staticIPNew) {
                    ipAddressNew = ipAddress.getText().toString().trim();
                    portNew = portNumber.getText().toString().trim();
                    dDNSNew = homeDDNS.getText().toString().trim();
                }
                if (roomID.equals("homeConn")) dDNSNew = homeDDNS.getText().toString().trim();
                String altNetworkNew = homeAltSSID.getText().toString().trim();
                // An empty alternate network is sent back as not_found, the same marker that
                // onCreate turns into an empty field.
                if (altNetworkNew.equals("")) altNetworkNew = "not_found";

                Intent intent = new Intent();
                intent.putExtra("IP_ADDRESS_NEW", ipAddressNew);
                intent.putExtra("PORT_NEW", portNew);
                intent.putExtra("DDNS_NEW", dDNSNew);
                intent.putExtra("STATIC_IP_NEW", staticIPNew);
                intent.putExtra("ALT_NETWORK_NEW", altNetworkNew);
                // The room name and ID go back unchanged, alongside the new settings.
                intent.putExtra("com.firefly.ROOM_NAME", roomName);
                intent.putExtra("com.firefly.ROOM_ID", roomID);
                // The caller must match result code 1011 to read the *_NEW extras.
                setResult(1011, intent);

                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
