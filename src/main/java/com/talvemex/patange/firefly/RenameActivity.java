/*
 * Edits one name, or enters a new one, for a list whose current names arrive in the OLD_NAMES
 * extra, and returns the trimmed text together with the POSITION it applies to. Each edit and each
 * resume runs checkValidData. It rejects empty input and any name that matches an existing one or
 * ListOfHomes regardless of case, shows a warning, and invalidates the menu so that
 * onPrepareOptionsMenu enables or dims Save.
 */
package com.talvemex.patange.firefly;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class RenameActivity extends AppCompatActivity {

    ArrayList<String> names;
    /**
     * -1 means no existing entry is being edited, so the field starts empty and the warning check
     * has no current name to exempt.
     */
    int position = -1;
    String viewTitle = "Rename";

    private EditText name;
    private TextView duplicateName;
    private Boolean enableSaveButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        Intent rename = getIntent();
        names = rename.getStringArrayListExtra("OLD_NAMES");
        position = rename.getIntExtra("POSITION", -1);
        viewTitle = rename.getStringExtra("VIEW_TITLE");

        // set title for the recent apps list
        // Versions prior to Lollipop will ignore this
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription (
                    getString(R.string.app_name),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.firefly_logo),
                    Color.parseColor("#208bf8") );
            setTaskDescription(taskDesc);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(viewTitle);

        duplicateName = findViewById(R.id.duplicateName);
        duplicateName.setText(" ");

        name = findViewById(R.id.enterNewName);
        // The prefilled name is the entry at position, and the cursor is placed after its last
        // character.
        if(position != -1) {
            name.setText(names.get(position));
            name.setSelection(name.length());
        }
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkValidData();
                return false;
            }
        });
        name.addTextChangedListener(new TextWatcher() {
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

    /**
     * Example with names [Kitchen, Hall] and position 0: Kitchen matches its own entry, so Save
     * stays off, but the warning is hidden because the text equals the current name exactly.
     * kitchen also disables Save and, differing in case, shows the warning. Bath enables Save.
     */
    void checkValidData() {
        String newName = name.getText().toString().trim();
        if (!newName.isEmpty()) {
            boolean dupName = false;
            // The loop includes the entry at position itself, so leaving the name unchanged counts
            // as a duplicate and keeps Save disabled.
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(newName)) {
                    dupName = true;
                    break;
                }
            }
            // ListOfHomes is treated as taken in any letter case.
            if(newName.equalsIgnoreCase("ListOfHomes")) dupName = true;

            if (!(!dupName || (position != -1 && newName.equals(names.get(position))))) {
                duplicateName.setText("This name already exists");
            } else {
                duplicateName.setText(" ");
            }
            enableSaveButton = !dupName;
        } else {
            enableSaveButton = false;
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        // The check runs on every resume, so the Save item matches the prefilled text when the
        // screen first appears.
        super.onResume();
        checkValidData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rename, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                String newName = name.getText().toString().trim();

                Intent intent = new Intent();
                intent.putExtra("NEW_NAME", newName);
                // Position is echoed back so the caller can tell which entry the name is for; it
                // is -1 when none was given.
                intent.putExtra("POSITION", position);
                // The caller must match result code 2222 to read NEW_NAME and POSITION.
                setResult(2222, intent);

                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
