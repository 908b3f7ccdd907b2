/*
 * Settings screen with three switches, each tied to one of the static TMflag, KLflag and MCflag
 * values in UserInfoBean. A shared listener writes a changed flag back to its static field and
 * saves it in default shared preferences. It then sends the full flag set to the server on a
 * background thread, over a one-off connection. The exit button sends an exit message the same way
 * and closes both this screen and the main activity.
 */
package com.brariren.miehb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.brariren.miehb.bean.Cfg;
import com.brariren.miehb.bean.UserInfoBean;

public class SetsActivity extends AppCompatActivity {
    /**
     * Default preferences, where each flag is stored as an int under the same name as its
     * UserInfoBean field.
     */
    private SharedPreferences pre;
    /**
     * One listener instance serves all three switches and tells them apart by view id.
     */
    private OnCheckedChangeListenerOpt checkedOpt=new OnCheckedChangeListenerOpt();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sets);
        this.setTitle(R.string.sets);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pre= PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Switch scTM=this.findViewById(R.id.switchTM);
        // The checked state is set before the listener is attached, so restoring the saved state
        // triggers neither a save nor a server update.
        scTM.setChecked(UserInfoBean.intToBoolean(UserInfoBean.TMflag));
        scTM.setOnCheckedChangeListener(checkedOpt);

        Switch scKL=this.findViewById(R.id.switchKL);
        scKL.setChecked(UserInfoBean.intToBoolean(UserInfoBean.KLflag));
        scKL.setOnCheckedChangeListener(checkedOpt);

        Switch scMC=this.findViewById(R.id.switchMC);
        scMC.setChecked(UserInfoBean.intToBoolean(UserInfoBean.MCflag));
        scMC.setOnCheckedChangeListener(checkedOpt);

        this.findViewById(R.id.buttonExit).setOnClickListener(onClickExitButton);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate only closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return  super.onOptionsItemSelected(item);
        }
    }


    private class OnCheckedChangeListenerOpt implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // An editor is taken on every change, even when the id turns out to be unknown.
            SharedPreferences.Editor editor=pre.edit();
            switch (buttonView.getId())
            {
                case R.id.switchTM:
                    // Flags are stored as 1 or 0, and intToBoolean treats only 1 as on.
                    if (isChecked) UserInfoBean.TMflag=1; else UserInfoBean.TMflag=0;
                    editor.putInt("TMflag",UserInfoBean.TMflag);
                    // commit writes synchronously, so the value is on disk before the server is
                    // told.
                    editor.commit();
                    break;

                case R.id.switchKL:
                    if (isChecked) UserInfoBean.KLflag=1; else UserInfoBean.KLflag=0;
                    editor.putInt("KLflag",UserInfoBean.KLflag);
                    editor.commit();
                    break;

                case R.id.switchMC:
                    if (isChecked) UserInfoBean.MCflag=1; else UserInfoBean.MCflag=0;
                    editor.putInt("MCflag",UserInfoBean.MCflag);
                    editor.commit();
                    break;

                default:
                    Cfg.debug("未知类型设置：R.id."+buttonView.getId());
                    // Returning here skips the server update for any view that is not one of the
                    // three switches.
                    return;
            }

            // The network call runs off the UI thread because Android refuses socket I/O on the
            // main thread. The message carries all three flags, not just the one that changed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserInfoBean.sendMsgSets();
                }
            }).start();

        }
    }


    View.OnClickListener onClickExitButton=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The exit message is sent on its own thread and is not awaited. Both activities are
            // finished right away, whether or not the send succeeds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserInfoBean.sendMsgExit();
                }
            }).start();
            MainActivity.Maininstance.finish();
            SetsActivity.this.finish();
        }
    };
}
