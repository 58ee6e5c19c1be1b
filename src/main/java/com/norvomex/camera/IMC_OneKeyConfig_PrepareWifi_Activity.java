/*
 * Prepares the Wi-Fi credentials for camera setup. The name field starts with the phone's current
 * network, and the password field is filled from the saved pair only when the saved name equals
 * that network. nextStep stores both fields in the "180612_saved_wifi" preferences, which
 * IM_BelianConfigActivity reads in onStart, and opens one of two setup screens chosen by the "chip
 * type" extra.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norvomex.camera.util.Utils;

public class IMC_OneKeyConfig_PrepareWifi_Activity extends Activity {

    EditText etWifiName;
    EditText etWifiPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_akey);
        String ssid=getWifiName();
        etWifiPassword=(EditText)findViewById(R.id.et_wifi_psd);
        etWifiName=(EditText)findViewById(R.id.et_wifi_name);
        etWifiName.setText(ssid);

        SharedPreferences preferences = getSharedPreferences("180612_saved_wifi",
                Context.MODE_PRIVATE);
        String savedSSID = preferences.getString("ssid",null);
        // This default is used only when a name was saved without a password key.
        String savedPassword = preferences.getString("password","000000");
        if(savedSSID!=null){
            if(savedSSID.equals(ssid)){
                etWifiPassword.setText(savedPassword);
            }
        }
    }

    public void nextStep(View view){
        String wifiName=etWifiName.getText().toString().trim();
        String wifiPassword=etWifiPassword.getText().toString().trim();
        // An empty name or password after trimming ends the call silently, saving nothing and
        // staying on this screen.
        if(wifiName.length()==0){
            return;
        }
        if(wifiPassword.length()==0){
            return;
        }
        SharedPreferences preferences = getSharedPreferences("180612_saved_wifi",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed=preferences.edit();
        ed.putString("ssid",wifiName);
        ed.putString("password",wifiPassword);
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the next activity's read sees the new values.
        ed.apply();

        Intent it;
        String chipType = getIntent().getStringExtra("chip type");
        // Only the exact value "8188" picks IM_SimpleConfigActivity; a missing extra or any other
        // value picks IM_BelianConfigActivity.
        if(chipType==null||!chipType.equals("8188")){
            it=new Intent(this, IM_BelianConfigActivity.class);
        }else{
            it=new Intent(this,IM_SimpleConfigActivity.class);
        }
        //after this activity we go to the chip config activity
        startActivity(it);
        //so this activity finishes itself
        this.finish();

    }


    /**
     * Returns null when no connection info is available. That leaves the name field empty and
     * makes the saved-name match fail.
     */
    public String getWifiName(){
        WifiManager mWifi = (WifiManager) this.getApplication().getSystemService(WIFI_SERVICE);
        WifiInfo info=mWifi.getConnectionInfo();
        String wifiSSID=null;
        if(info!=null) {
            wifiSSID = Utils.getSSID(info.getSSID());
        }
        return wifiSSID;
    }



}
