/*
 * Runs a two-tab screen that talks over Bluetooth to one remote unit using text commands ending in
 * "#": a status page fed by periodic polls, and a settings page that reads and writes the unit's
 * configuration. All outgoing text goes through sendMessageBLT, and every received message arrives
 * in mHandler, which splits it on commas and routes it by its first field. Status data comes as
 * lines keyed "$00" to "$45", and setUi shows them; after the first such reply, a Timer fires
 * every 5 s and asks for more while the status tab is shown and no reply came in the last 1.5 s.
 * Settings replies form chains: each read reply fills its widgets and asks for the next section,
 * and each OK or ERROR answer to a write marks an icon and sends the next write, built from the
 * widgets. The shared flags tabStatus, checkSend and first decide which of these paths a reply
 * takes.
 */
package com.evmerel.buletooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Startup runs onCreate (views, adapters, listeners), then onStart (Bluetooth check and
 * setupChat), then onResume (starting the service); a link to a unit is made only from the device
 * list result in onActivityResult.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The two tab pages; the st and set click listeners make one VISIBLE and the other GONE.
     */
    RelativeLayout status_rl, setting_rl;
    /**
     * Null until setupChat runs from onStart or onActivityResult; after that the same instance
     * serves sendMessageBLT, onResume, the disconnect button and onActivityResult.
     */
    private BluetoothChatService mChatService = null;
    /**
     * Request code for the system prompt that turns Bluetooth on; onActivityResult either finishes
     * the screen or sets up the service under this code.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Null when the phone has no Bluetooth, in which case onCreate finishes the screen and onStart
     * returns at once.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * connect shows while unlinked and disconnect once MESSAGE_DEVICE_NAME arrives; MESSAGE_TOAST
     * or a disconnect tap swaps them back.
     */
    RelativeLayout connect, disconnect;
    TextView deviceName;
    /**
     * Refers only to the latest dialog from loading; each MESSAGE_READ, MESSAGE_DEVICE_NAME and
     * MESSAGE_TOAST dismisses it.
     */
    ProgressDialog mProgressDialog;

    /**
     * Taken from the MESSAGE_DEVICE_NAME bundle and shown in the title view.
     */
    private String mConnectedDeviceName = null;
    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHandler switches on these msg.what values; MESSAGE_READ carries the received bytes as a
     * byte[] in obj with the count of valid bytes in arg1, while MESSAGE_DEVICE_NAME and
     * MESSAGE_TOAST carry a Bundle keyed by DEVICE_NAME and TOAST.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Request code for the device list; it is a mutable static, and onActivityResult compares
     * against whatever value it holds at that time.
     */
    public static int REQUEST = 0;
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Key of the message text in a MESSAGE_TOAST bundle; such a message is also handled as a lost
     * link, as the handler resets the title and buttons.
     */
    public static final String TOAST = "toast";
    /**
     * st and set are the tab labels, and st1 and set1 take the active or hidden colour as
     * background; the rest are status views filled by setUi from the $00 and $01 lines.
     */
    TextView st, st1, set, set1, date_Time, uptime, id_device, firmware;
    /**
     * Values from the $02 line, shown as the text received.
     */
    TextView main, bkp, batt, mcu_temp, ext_temp;
    /**
     * Values from the $10 and $11 lines; spp shows either "SPP" or nothing.
     */
    TextView imei, net_name, cell_lac, cell_id, cell_lat, cell_lon, signal, spp;
    /**
     * One row per channel from the $41 line, which carries four groups of flag, value, pw and pc;
     * fields that a group's flag does not cover show "?".
     */
    TextView flg1, val1, pw1, pc1;
    TextView flg2, val2, pw2, pc2;
    TextView flg3, val3, pw3, pc3;
    TextView flg4, val4, pw4, pc4;
    /**
     * Channel readings from the $42, $43 and $44 lines; each shows "?" when its number is outside
     * the range that case accepts.
     */
    TextView ai1, ai2, ai3, ai4;
    TextView do1, do2, do3, do4;
    TextView ao1, ao2, ao3, ao4;

    /**
     * Pass or fail icons: each shows true_icon or false_icon as its background, and the image
     * bitmap is cleared first so only the background is seen.
     */
    ImageView hse, lse, memory;
    ImageView gprs, att, tcp, serv, bt;
    /**
     * status is the receive indicator shown by setStausRun and hidden by setStausStop; po reflects
     * the $45 line.
     */
    ImageView status, po;

    //Setting
    EditText ip_edt, port_edt;
    /**
     * Baud-rate picker backed by com_2; its text goes out in COMIPR writes, and getComipr selects
     * it from COMIPR replies.
     */
    Spinner sp_com;
    Button read, write;
    /**
     * Result icons of the server and baud-rate settings, blanked by reSetDevImv before a read or
     * write.
     */
    ImageView ser_imv, com_imv;
    /**
     * Eight baud-rate texts; getComipr matches replies against these exact strings, so a value
     * outside the list selects nothing.
     */
    List<String> com_2;
    /**
     * Read query for the server section; the write form adds host and port after commas.
     */
    String server = "SERVER#";
    /**
     * Read query for the baud rate, sent by getServer once a server reply is shown.
     */
    String comipr = "COMIPR#";

    /**
     * Result icons of the time and IO sections, one per reply keyword, blanked by reSetUtilImv and
     * reSetIoImv.
     */
    ImageView time_imv, au_imv, num_imv, dos_imv, io_imv, ais_imv, di_imv, pule_imv, led_imv;
    /**
     * mon holds the weekday boxes and lnhour the hour and minute spinners; the sp_auto listener
     * shows or hides them by mode.
     */
    LinearLayout mon, lnhour;
    /**
     * hh lists hours from hhList, which the sp_auto listener refills; spmm lists 00 to 59 from
     * mmList.
     */
    Spinner sp_time, sp_timezone, sp_auto, hh, spmm;
    /**
     * rtc is sent as the third RTCSYNC value; num1 to num5 are the five HOSTPHONE values.
     */
    EditText rtc, num1, num2, num3, num4, num5;
    /**
     * Per-channel lower and upper bounds, written and read as PLSCCL in the order min1, max1,
     * min2, max2 and so on.
     */
    EditText min1, min2, min3, min4, max1, max2, max3, max4;
    /**
     * Weekday boxes for the time-table mode, and the two IOSTORE flags io1 and io2.
     */
    CheckBox mo, tu, we, th, fr, sa, su, io1, io2;
    CheckBox ais1, ais2, ais3, ais4;
    CheckBox dos1, dos2, dos3, dos4;
    /**
     * Each offers 0 to 9; the chosen text goes out in DIMOD, and getDi selects by the received
     * number used as a position.
     */
    Spinner sp_di1, sp_di2, sp_di3, sp_di4;
    /**
     * LED modes, 0 to 4 for the first two and 0 to 5 for the third; IOLED writes the selections
     * and getLed restores them by position.
     */
    Spinner sp_led1, sp_led2, sp_led3;
    Button read2, write2;
    Button read3, write3;
    /**
     * Backing lists of the spinners above, created in Ui before onCreate builds the adapters;
     * hhList starts empty and is filled only when auto mode 1 or 2 is selected.
     */
    List<String> timeList, timezoneList, autoList, hhList, mmList;
    List<String> ddList1, ddList2, ddList3, ddList4, ledList1, ledList2, ledList3;
    /**
     * Read query for the time section; getComipr sends it to carry the first read cascade on from
     * the server section.
     */
    String time = "RTCSYNC#";
    /**
     * Scratch string for the seven weekday flags of an AREBOOT write; it is emptied before each
     * build so flags from an earlier send are not kept.
     */
    String check = "";
    /**
     * Day codes in the same su-first order as checkBoxes.
     */
    String[] valueCheck = {"su", "mo", "tu", "we", "th", "fr", "sa"};
    /**
     * Weekday boxes in the order su, mo, tu, we, th, fr, sa; AREBOOT flags are written and read in
     * this order, so the first flag belongs to su.
     */
    ArrayList<CheckBox> checkBoxes;
    /**
     * Box groups for AISEL (four), DAOSEL (four) and IOSTORE (two); each write sends one ",1" or
     * ",0" per box in list order.
     */
    ArrayList<CheckBox> asi, dos, io;
    /**
     * Flag strings for the AISEL, DAOSEL and IOSTORE writes, each emptied before rebuilding; for
     * example ais1 and ais4 checked give ",1,0,0,1" and the write "AISEL,1,0,0,1#".
     */
    String checkAsi = "";
    String checkDos = "";
    String checkIo = "";
    //auto
    static int auto_position;
    /**
     * This adapter is assigned later in onCreate than the sp_auto listener that notifies it. That
     * works because the listener reads the field only when a selection is delivered or getAu calls
     * it, both after onCreate has assigned it.
     */
    ArrayAdapter<String> adapter4;
    //-------------
    MyTimerTask myTask;
    /**
     * myTask and myTimer are created together on the first status reply, and the null test in
     * mHandler keeps it to one timer; onDestroy cancels the timer.
     */
    Timer myTimer;
    /**
     * True from a status reply until 1.5 s later, and while true the timer's poll is skipped. Each
     * reply posts its own clearing, so with replies 1 s apart the flag drops 1.5 s after the first
     * of them.
     */
    boolean checkSend;

    //status

    boolean tabStatus = true;
    /**
     * True until getLed runs once. While true, getComipr and getNum also ask for the next section,
     * so one read walks all three settings sections, and the VIEW,OK# answer on the settings tab
     * starts that walk; once false, each read button covers only its own section.
     */
    boolean first = true;
    //Handle
    private Handler handler = new Handler() {
        // Runs on the main thread for each timer tick and sends the status poll only while the
        // status tab is shown (tabStatus), no status reply came in the last 1.5 s (checkSend) and
        // the link is up. The timer starts only after a status reply, so mChatService exists by
        // then.
        public void handleMessage(Message msg) {
            if (tabStatus & !checkSend & mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                sendMessageBLT("view,sta#");
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status_rl = findViewById(R.id.status_rl);
        setting_rl = findViewById(R.id.setting_rl);
        st = findViewById(R.id.st);
        st1 = findViewById(R.id.st1);
        set = findViewById(R.id.set);
        set1 = findViewById(R.id.set1);
        // Settings tab: recolours both tabs, swaps the pages and sends view,0# to the unit.
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set.setTextColor(getResources().getColor(R.color.colorPrimary));
                set1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                setting_rl.setVisibility(View.VISIBLE);
                st.setTextColor(getResources().getColor(R.color.hide));
                st1.setBackgroundColor(getResources().getColor(R.color.hide));
                status_rl.setVisibility(View.GONE);
                // The answer arrives later through mHandler on this same thread, after this click
                // returns, so tabStatus is already false when it is handled; with first still
                // true, its VIEW,OK# starts the read cascade.
                sendMessageBLT("view,0#");
                tabStatus = false;
            }
        });
        // Status tab: hides the soft keyboard that an edit field on the settings page may have
        // raised, swaps the pages and asks for status with view,sta#; timer polls resume once
        // tabStatus is true again.
        st.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                st.setTextColor(getResources().getColor(R.color.colorPrimary));
                st1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                status_rl.setVisibility(View.VISIBLE);
                set.setTextColor(getResources().getColor(R.color.hide));
                set1.setBackgroundColor(getResources().getColor(R.color.hide));
                setting_rl.setVisibility(View.GONE);
                sendMessageBLT("view,sta#");
                tabStatus = true;
            }
        });
        // Ui binds the views and creates the lists that the adapters below wrap, so it has to run
        // before them.
        Ui();
        deviceName = findViewById(R.id.tvTitle);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {    // Kiếm tra xem thiết bị có bluetooth hay không
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Closes the screen, as every tap here needs Bluetooth.
            finish();
        }
        connect = findViewById(R.id.connect);
        // Opens the device list; its result comes back in onActivityResult under request code
        // REQUEST.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serverIntent = new Intent(getApplicationContext(), ListDeviceActivity.class);
                startActivityForResult(serverIntent, REQUEST);
            }
        });
        disconnect = findViewById(R.id.disconnect);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the service reports connected; in any other state the tap leaves
                // everything as it is.
                if (mChatService != null) {
                    if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                        mChatService.stop();
                        disconnect.setVisibility(View.GONE);
                        deviceName.setText("Not connected");
                        connect.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Each ArrayAdapter below keeps the given list as its data, so later changes to that list
        // show after notifyDataSetChanged. The empty item listeners do nothing; selected texts are
        // read only when a write is built.
        ArrayAdapter aa_com = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, com_2);
        aa_com.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_com.setAdapter(aa_com);
        sp_com.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //SP-Time
        ArrayAdapter aa_time = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, timeList);
        aa_time.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_time.setAdapter(aa_time);
        sp_time.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Offsets run from -12:00 to +14:00, with zero written unsigned as 00:00; getTime matches
        // reply text against these strings exactly.
        ArrayAdapter aa_timezone = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, timezoneList);
        aa_timezone.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_timezone.setAdapter(aa_timezone);
        sp_timezone.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Auto
        ArrayAdapter aa_auto = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, autoList);
        aa_auto.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_auto.setAdapter(aa_auto);
        // Stores the mode in auto_position for the AREBOOT write and rebuilds the hour list: mode
        // 0 hides both rows, mode 1 shows the hour row with hours 00 to 99, mode 2 shows both rows
        // with 00 to 23. INVISIBLE keeps each row's space in the layout.
        sp_auto.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                auto_position = position;
                if (position == 0) {
                    lnhour.setVisibility(View.INVISIBLE);
                    mon.setVisibility(View.INVISIBLE);
                }
                if (position == 1) {
                    lnhour.setVisibility(View.VISIBLE);
                    mon.setVisibility(View.INVISIBLE);
                    // Cleared first so repeated selections do not append; the list holds exactly
                    // 100 entries after this loop.
                    hhList.clear();
                    for (int i = 0; i <= 99; i++) {
                        // Zero-pads below 10, so 7 becomes "07", matching the two-digit hour text
                        // that getAu compares against.
                        if (i < 10) {
                            hhList.add("0" + i);
                        } else {
                            hhList.add("" + i);
                        }
                    }
                    // The hh spinner re-reads hhList only after this notification.
                    adapter4.notifyDataSetChanged();
                }
                if (position == 2) {
                    lnhour.setVisibility(View.VISIBLE);
                    mon.setVisibility(View.VISIBLE);
                    hhList.clear();
                    // Hours 00 to 23, 24 entries, zero-padded the same way.
                    for (int i = 0; i <= 23; i++) {
                        if (i < 10) {
                            hhList.add("0" + i);
                        } else {
                            hhList.add("" + i);
                        }
                    }
                    adapter4.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Time Hour
        adapter4 = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, hhList);
        adapter4.setDropDownViewResource(android.R.layout.simple_list_item_1);
        hh.setAdapter(adapter4);
        hh.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Time Phut
        ArrayAdapter aa4 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, mmList);
        // mmList holds 00 to 59, so a spinner position equals the minute value.
        aa4.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spmm.setAdapter(aa4);
        spmm.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Digital Input
        ArrayAdapter aa_di1 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ddList1);
        aa_di1.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_di1.setAdapter(aa_di1);
        sp_di1.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter aa_di2 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ddList2);
        aa_di2.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_di2.setAdapter(aa_di2);
        sp_di2.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter aa_di3 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ddList3);
        aa_di3.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_di3.setAdapter(aa_di3);
        sp_di3.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter aa_di4 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ddList4);
        aa_di4.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_di4.setAdapter(aa_di4);
        sp_di4.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //LED
        ArrayAdapter aa_led1 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ledList1);
        aa_led1.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_led1.setAdapter(aa_led1);
        sp_led1.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter aa_led2 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ledList2);
        aa_led2.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_led2.setAdapter(aa_led2);
        sp_led2.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter aa_led3 = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, ledList3);
        aa_led3.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp_led3.setAdapter(aa_led3);
        sp_led3.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Read, Write
        read.setOnClickListener(new View.OnClickListener() {
            // Blanks the two server-section icons and opens the wait dialog before asking; while
            // first is true, the reply carries on through every later section.
            @Override
            public void onClick(View v) {
                reSetDevImv();
                //Send doc
                sendMessageBLT(server);
            }
        });
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Host and port texts are sent as typed, e.g. port 5000 gives SERVER,<host
                // text>,5000#; the OK or ERROR answer then triggers the COMIPR write with the
                // selected baud rate.
                reSetDevImv();
                //Send ghi
                sendMessageBLT("SERVER," + ip_edt.getText().toString() + "," + port_edt.getText().toString() + "#");
            }
        });
        read2.setOnClickListener(new View.OnClickListener() {
            // Time-section read: its replies run RTCSYNC, AREBOOT and HOSTPHONE, and, while first
            // is true, on into the IO section.
            @Override
            public void onClick(View v) {
                reSetUtilImv();
                //Send doc
                sendMessageBLT(time);
            }
        });
        write2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: interval 12, zone +07:00 and rtc text 3 give RTCSYNC,12,+07:00,3#. Its
                // answer sends the AREBOOT write, whose answer sends HOSTPHONE, which ends this
                // write chain.
                reSetUtilImv();
                //Send ghi
                sendMessageBLT("RTCSYNC," + sp_time.getSelectedItem().toString() + "," + sp_timezone.getSelectedItem().toString() + "," + rtc.getText().toString() + "#");
            }
        });
        read3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IO read: DIMOD# is followed by PLSCCL#, AISEL#, DAOSEL#, IOSTORE# and IOLED# one
                // at a time as each reply is handled, and getLed at the end clears first.
                reSetIoImv();
                //Send doc
                sendMessageBLT("DIMOD#");
            }
        });
        write3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedItem gives the list text, so selections 3, 0, 0 and 1 send
                // DIMOD,3,0,0,1#; the answer starts the PLSCCL, AISEL, DAOSEL, IOSTORE and IOLED
                // writes in turn.
                reSetIoImv();
                //Send ghi
                sendMessageBLT("DIMOD," + sp_di1.getSelectedItem() + "," + sp_di2.getSelectedItem() + "," + sp_di3.getSelectedItem() + "," + sp_di4.getSelectedItem() + "#");
            }
        });
    }

    public void onDestroy() {
        // Cancelling the timer stops further ticks; a tick already posted to handler can still run
        // afterwards.
        super.onDestroy();
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
        // Ends the link and the listener, so their threads and sockets do not outlive the screen.
        if (mChatService != null) mChatService.stop();
    }

    /**
     * Blanks the server and baud icons (empty bitmap, transparent background) so only the result
     * of the coming reply shows, then opens the wait dialog that the next MESSAGE_READ dismisses.
     */
    public void reSetDevImv() {
        ser_imv.setImageBitmap(null);
        ser_imv.destroyDrawingCache();
        ser_imv.setBackgroundResource(R.drawable.trans);
        com_imv.setImageBitmap(null);
        com_imv.destroyDrawingCache();
        com_imv.setBackgroundResource(R.drawable.trans);
        loading();
    }

    /**
     * Same reset for the time, auto and phone-number icons of the time section.
     */
    public void reSetUtilImv() {
        time_imv.setImageBitmap(null);
        time_imv.destroyDrawingCache();
        time_imv.setBackgroundResource(R.drawable.trans);
        au_imv.setImageBitmap(null);
        au_imv.destroyDrawingCache();
        au_imv.setBackgroundResource(R.drawable.trans);
        num_imv.setImageBitmap(null);
        num_imv.destroyDrawingCache();
        num_imv.setBackgroundResource(R.drawable.trans);
        loading();
    }

    /**
     * Same reset for all six IO-section icons, since one IO read or write runs through all six
     * replies.
     */
    public void reSetIoImv() {
        di_imv.setImageBitmap(null);
        di_imv.destroyDrawingCache();
        di_imv.setBackgroundResource(R.drawable.trans);
        pule_imv.setImageBitmap(null);
        pule_imv.destroyDrawingCache();
        pule_imv.setBackgroundResource(R.drawable.trans);
        ais_imv.setImageBitmap(null);
        ais_imv.destroyDrawingCache();
        ais_imv.setBackgroundResource(R.drawable.trans);
        dos_imv.setImageBitmap(null);
        dos_imv.destroyDrawingCache();
        dos_imv.setBackgroundResource(R.drawable.trans);
        io_imv.setImageBitmap(null);
        io_imv.destroyDrawingCache();
        io_imv.setBackgroundResource(R.drawable.trans);
        led_imv.setImageBitmap(null);
        led_imv.destroyDrawingCache();
        led_imv.setBackgroundResource(R.drawable.trans);
        loading();
    }

    /**
     * Binds every view and builds the fixed option lists; it creates lists only, and onCreate
     * wires adapters to them afterwards. hhList is left empty here.
     */
    public void Ui() {
        date_Time = findViewById(R.id.dt);
        uptime = findViewById(R.id.ut);
        id_device = findViewById(R.id.id);
        firmware = findViewById(R.id.fw);
        hse = findViewById(R.id.hse);
        lse = findViewById(R.id.lse);
        memory = findViewById(R.id.mm);
        main = findViewById(R.id.main);
        bkp = findViewById(R.id.bkp);
        batt = findViewById(R.id.batt);
        mcu_temp = findViewById(R.id.Int);
        ext_temp = findViewById(R.id.ext);
        imei = findViewById(R.id.im);
        net_name = findViewById(R.id.nn);
        cell_lac = findViewById(R.id.lac);
        cell_id = findViewById(R.id.ci);
        cell_lat = findViewById(R.id.lat);
        cell_lon = findViewById(R.id.lng);
        signal = findViewById(R.id.sn);
        gprs = findViewById(R.id.gprs);
        att = findViewById(R.id.att);
        tcp = findViewById(R.id.tcp);
        serv = findViewById(R.id.serv);
        bt = findViewById(R.id.bt);
        spp = findViewById(R.id.spp);
        flg1 = findViewById(R.id.flg1);
        val1 = findViewById(R.id.val1);
        pw1 = findViewById(R.id.pw1);
        pc1 = findViewById(R.id.pc1);
        flg2 = findViewById(R.id.flg2);
        val2 = findViewById(R.id.val2);
        pw2 = findViewById(R.id.pw2);
        pc2 = findViewById(R.id.pc2);
        flg3 = findViewById(R.id.flg3);
        val3 = findViewById(R.id.val3);
        pw3 = findViewById(R.id.pw3);
        pc3 = findViewById(R.id.pc3);
        flg4 = findViewById(R.id.flg4);
        val4 = findViewById(R.id.val4);
        pw4 = findViewById(R.id.pw4);
        pc4 = findViewById(R.id.pc4);
        ai1 = findViewById(R.id.ai1);
        ai2 = findViewById(R.id.ai2);
        ai3 = findViewById(R.id.ai3);
        ai4 = findViewById(R.id.ai4);
        do1 = findViewById(R.id.do1);
        do2 = findViewById(R.id.do2);
        do3 = findViewById(R.id.do3);
        do4 = findViewById(R.id.do4);
        ao1 = findViewById(R.id.ao1);
        ao2 = findViewById(R.id.ao2);
        ao3 = findViewById(R.id.ao3);
        ao4 = findViewById(R.id.ao4);
        po = findViewById(R.id.po);
        status = findViewById(R.id.status);
        //Setting
        //1. Server
        ip_edt = findViewById(R.id.ip);
        port_edt = findViewById(R.id.port);
        sp_com = findViewById(R.id.com);
        read = findViewById(R.id.read);
        write = findViewById(R.id.write);
        ser_imv = findViewById(R.id.sev_imv);
        com_imv = findViewById(R.id.com_imv);
        // Baud rates in rising order; the position in this list is the spinner position that
        // getComipr selects.
        com_2 = new ArrayList<String>();
        com_2.add("4800");
        com_2.add("9600");
        com_2.add("19200");
        com_2.add("38400");
        com_2.add("115200");
        com_2.add("256000");
        com_2.add("460800");
        com_2.add("921600");
        //2. Util
        mon = findViewById(R.id.mon);
        lnhour = findViewById(R.id.lnhour);
        sp_time = findViewById(R.id.time);
        sp_timezone = findViewById(R.id.time_zone);
        sp_auto = findViewById(R.id.auto);
        hh = findViewById(R.id.hh);
        spmm = findViewById(R.id.spmm);
        time_imv = findViewById(R.id.time_imv);
        au_imv = findViewById(R.id.auto_imv);
        mo = findViewById(R.id.mo);
        tu = findViewById(R.id.tu);
        we = findViewById(R.id.we);
        th = findViewById(R.id.th);
        fr = findViewById(R.id.fr);
        sa = findViewById(R.id.sa);
        su = findViewById(R.id.su);
        num_imv = findViewById(R.id.num_imv);
        rtc = findViewById(R.id.rtc);
        num1 = findViewById(R.id.num1);
        num2 = findViewById(R.id.num2);
        num3 = findViewById(R.id.num3);
        num4 = findViewById(R.id.num4);
        num5 = findViewById(R.id.num5);
        // This order fixes the flag order of AREBOOT writes and the mapping in getAu, where the
        // k-th day flag goes to box k.
        checkBoxes = new ArrayList<>();
        checkBoxes.add(su);
        checkBoxes.add(mo);
        checkBoxes.add(tu);
        checkBoxes.add(we);
        checkBoxes.add(th);
        checkBoxes.add(fr);
        checkBoxes.add(sa);
        read2 = findViewById(R.id.read2);
        write2 = findViewById(R.id.write2);
        //3. IO
        //3.1. DI
        sp_di1 = findViewById(R.id.di1);
        sp_di2 = findViewById(R.id.di2);
        sp_di3 = findViewById(R.id.di3);
        sp_di4 = findViewById(R.id.di4);
        di_imv = findViewById(R.id.di_imv);
        //3.2. AI
        ais1 = findViewById(R.id.ais1);
        ais2 = findViewById(R.id.ais2);
        ais3 = findViewById(R.id.ais3);
        ais4 = findViewById(R.id.ais4);
        // AISEL flags follow ais1 to ais4 in order, as DAOSEL flags follow dos1 to dos4 and
        // IOSTORE flags io1 and io2.
        asi = new ArrayList<>();
        asi.add(ais1);
        asi.add(ais2);
        asi.add(ais3);
        asi.add(ais4);
        ais_imv = findViewById(R.id.ais_imv);
        dos1 = findViewById(R.id.dos1);
        dos2 = findViewById(R.id.dos2);
        dos3 = findViewById(R.id.dos3);
        dos4 = findViewById(R.id.dos4);
        dos = new ArrayList<>();
        dos.add(dos1);
        dos.add(dos2);
        dos.add(dos3);
        dos.add(dos4);
        dos_imv = findViewById(R.id.do_imv);
        io1 = findViewById(R.id.io1);
        io2 = findViewById(R.id.io2);
        io = new ArrayList<>();
        io.add(io1);
        io.add(io2);
        io_imv = findViewById(R.id.io_imv);
        sp_led1 = findViewById(R.id.led1);
        sp_led2 = findViewById(R.id.led2);
        sp_led3 = findViewById(R.id.led3);
        led_imv = findViewById(R.id.led_imv);
        read3 = findViewById(R.id.read3);
        write3 = findViewById(R.id.write3);
        //pw_plc
        min1 = findViewById(R.id.min1);
        min2 = findViewById(R.id.min2);
        min3 = findViewById(R.id.min3);
        min4 = findViewById(R.id.min4);
        max1 = findViewById(R.id.max1);
        max2 = findViewById(R.id.max2);
        max3 = findViewById(R.id.max3);
        max4 = findViewById(R.id.max4);
        pule_imv = findViewById(R.id.pule_imv);
        //Digital Inputs
        ddList1 = new ArrayList<String>();
        // Ten entries 0 to 9, so in these lists the position equals the value, which getDi relies
        // on when it uses the parsed number as a position.
        for (int i = 0; i < 10; i++) {
            ddList1.add(i + "");
        }
        ddList2 = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            ddList2.add(i + "");
        }
        ddList3 = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            ddList3.add(i + "");
        }
        ddList4 = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            ddList4.add(i + "");
        }
        //Ledlist
        ledList1 = new ArrayList<String>();
        // Positions equal values here too: 0 to 4 for the first two LED lists and 0 to 5 for the
        // third, as getLed expects.
        for (int i = 0; i < 5; i++) {
            ledList1.add(i + "");
        }
        ledList2 = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            ledList2.add(i + "");
        }
        ledList3 = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            ledList3.add(i + "");
        }
        //Time List
        timeList = new ArrayList<String>();
        // Intervals sent as text in RTCSYNC writes; getTime selects one only on an exact text
        // match.
        timeList.add("6");
        timeList.add("12");
        timeList.add("24");
        timeList.add("48");
        // 27 whole-hour offsets; for example a zone of +07:00 matches position 19, and the
        // unsigned 00:00 at position 12 is the only form of zero that matches.
        timezoneList = new ArrayList<String>();
        timezoneList.add("-12:00");
        timezoneList.add("-11:00");
        timezoneList.add("-10:00");
        timezoneList.add("-09:00");
        timezoneList.add("-08:00");
        timezoneList.add("-07:00");
        timezoneList.add("-06:00");
        timezoneList.add("-05:00");
        timezoneList.add("-04:00");
        timezoneList.add("-03:00");
        timezoneList.add("-02:00");
        timezoneList.add("-01:00");
        timezoneList.add("00:00");
        timezoneList.add("+01:00");
        timezoneList.add("+02:00");
        timezoneList.add("+03:00");
        timezoneList.add("+04:00");
        timezoneList.add("+05:00");
        timezoneList.add("+06:00");
        timezoneList.add("+07:00");
        timezoneList.add("+08:00");
        timezoneList.add("+09:00");
        timezoneList.add("+10:00");
        timezoneList.add("+11:00");
        timezoneList.add("+12:00");
        timezoneList.add("+13:00");
        timezoneList.add("+14:00");
        //Auto
        autoList = new ArrayList<>();
        autoList.add("Off");
        autoList.add("Count");
        autoList.add("Time Table");
        //Hour
        hhList = new ArrayList<String>();
        //Min
        mmList = new ArrayList<String>();
        // 60 entries, 00 to 59, zero-padded below 10.
        for (int i = 0; i <= 59; i++) {
            if (i < 10) {
                mmList.add("0".concat(i + ""));
            } else mmList.add(i + "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When Bluetooth is off, the user is asked to enable it, and setupChat runs from
        // onActivityResult once it is on. Otherwise setupChat runs here. Without an adapter,
        // onCreate has already finished the screen.
        if (mBluetoothAdapter == null) return;
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            // The null test keeps the existing service when onStart runs again as the screen comes
            // back.
            if (mChatService == null) setupChat();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Starts the service only when it reports STATE_NONE; before setupChat has run, or in any
        // other state, nothing happens.
        if (mChatService != null) {
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                mChatService.start();
            }
        }
    }

    /**
     * Hands mHandler to the service, so all of its events reach this screen through that Handler;
     * onStart and onActivityResult call this only while mChatService is null, so one service
     * exists at a time.
     */
    private void setupChat() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
    }

    /**
     * Called right after setStausRun for each status reply; the Handler made here belongs to the
     * main thread, so the hiding and the clearing of checkSend run there 1500 ms later.
     */
    public void setStausStop() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                status.setVisibility(View.INVISIBLE);
                checkSend = false;
            }
        }, 1500);
    }

    /**
     * Marks a status reply as just received: shows the indicator and blocks timer polls until a
     * matching setStausStop has run.
     */
    public void setStausRun() {
        status.setVisibility(View.VISIBLE);
        checkSend = true;
    }

    /**
     * Receives the service's events on the main thread. For MESSAGE_READ the keyword blocks are
     * all tested in turn against result[0], at most one matches, and the status and VIEW,OK#
     * checks below then run for every message.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Every "#" is removed before splitting, e.g. SERVER,OK# gives [SERVER, OK]
                    // and SERVER,h,5000# gives [SERVER, h, 5000]. String.split drops trailing
                    // empty fields, so a reply ending in commas yields fewer elements.
                    String[] result = readMessage.replace("#", "").split(",");

                    // result[1] holds OK, ERROR or a baud text, and getComipr handles all three.
                    if (result[0].equals("COMIPR")) {
                        getComipr(result[1]);

                    }
                    // OK and ERROR both answer a server write, and both move on to the baud write
                    // with the current spinner text; any other value is a read reply holding host
                    // and port.
                    if (result[0].equals("SERVER")) {
                        if (result[1].equals("OK")) {
                            ser_imv.setImageBitmap(null);
                            ser_imv.destroyDrawingCache();
                            ser_imv.setBackgroundResource(R.drawable.true_icon);
                            sendMessageBLT("COMIPR," + sp_com.getSelectedItem().toString() + "#");
                        } else if (result[1].equals("ERROR")) {
                            ser_imv.setImageBitmap(null);
                            ser_imv.destroyDrawingCache();
                            ser_imv.setBackgroundResource(R.drawable.false_icon);
                            sendMessageBLT("COMIPR," + sp_com.getSelectedItem().toString() + "#");
                        } else getServer(result[1], result[2]);
                    }
                    // Answer to a time write: the icon shows the outcome, and either way the
                    // AREBOOT write follows, built from auto_position and the hour, minute and
                    // weekday widgets. Any other value is a read reply with interval, zone and
                    // rtc.
                    if (result[0].equals("RTCSYNC")) {
                        if (result[1].equals("OK")) {
                            time_imv.setImageBitmap(null);
                            time_imv.destroyDrawingCache();
                            time_imv.setBackgroundResource(R.drawable.true_icon);

                            //Auto
                            if (auto_position == 0) sendMessageBLT("AREBOOT," + auto_position + "#");
                            if (auto_position == 1)
                                sendMessageBLT("AREBOOT," + auto_position + "," + hh.getSelectedItem() + ":" + spmm.getSelectedItem() + "#");
                            // check is emptied before the mode tests so only this build's flags
                            // are appended.
                            check = "";
                            if (auto_position == 2) {
                                // Seven flags in checkBoxes order; with only mo and fr checked at
                                // 06:15 the write is AREBOOT,2,06:15,0,1,0,0,0,1,0#.
                                for (int i = 0; i < checkBoxes.size(); i++) {
                                    if (checkBoxes.get(i).isChecked()) check += ",1";
                                    else check += ",0";
                                }
                                sendMessageBLT("AREBOOT," + auto_position + "," + hh.getSelectedItem() + ":" + spmm.getSelectedItem() + check + "#");
                            }
                        } else if (result[1].equals("ERROR")) {
                            time_imv.setImageBitmap(null);
                            time_imv.destroyDrawingCache();
                            time_imv.setBackgroundResource(R.drawable.false_icon);
                            //Auto
                            if (auto_position == 0) sendMessageBLT("AREBOOT," + auto_position + "#");
                            if (auto_position == 1)
                                sendMessageBLT("AREBOOT," + auto_position + "," + hh.getSelectedItem() + ":" + spmm.getSelectedItem() + "#");
                            check = "";
                            if (auto_position == 2) {
                                for (int i = 0; i < checkBoxes.size(); i++) {
                                    if (checkBoxes.get(i).isChecked()) check += ",1";
                                    else check += ",0";
                                }
                                sendMessageBLT("AREBOOT," + auto_position + "," + hh.getSelectedItem() + ":" + spmm.getSelectedItem() + check + "#");
                            }
                        } else getTime(result[1], result[2], result[3]);
                    }
                    // After an AREBOOT write, OK and ERROR both send the HOSTPHONE write with the
                    // five number fields, empty ones keeping their comma slots; a read reply goes
                    // to getAu with the whole message so it can reach the time and day fields.
                    if (result[0].equals("AREBOOT")) {
                        if (result[1].equals("OK")) {
                            au_imv.setImageBitmap(null);
                            au_imv.destroyDrawingCache();
                            au_imv.setBackgroundResource(R.drawable.true_icon);
                            sendMessageBLT("HOSTPHONE," + num1.getText().toString() + "," + num2.getText().toString() + "," + num3.getText().toString() + "," + num4.getText().toString() + "," + num5.getText().toString() + "#");

                        } else if (result[1].equals("ERROR")) {
                            au_imv.setImageBitmap(null);
                            au_imv.destroyDrawingCache();
                            au_imv.setBackgroundResource(R.drawable.false_icon);
                            sendMessageBLT("HOSTPHONE," + num1.getText().toString() + "," + num2.getText().toString() + "," + num3.getText().toString() + "," + num4.getText().toString() + "," + num5.getText().toString() + "#");
                        } else getAu(readMessage.replace("#", ""), result[1].replace("#", ""));
                    }
                    //Num
                    if (result[0].equals("HOSTPHONE")) {
                        // A reply whose number fields are all empty, such as HOSTPHONE,,,,,#,
                        // splits to one element because split drops trailing empty strings; it
                        // lands in the else branch, which marks the icon true without calling
                        // getNum.
                        if (result.length >= 2) {
                            if (result[1].equals("OK")) {
                                num_imv.setImageBitmap(null);
                                num_imv.destroyDrawingCache();
                                num_imv.setBackgroundResource(R.drawable.true_icon);
                            } else if (result[1].equals("ERROR")) {
                                num_imv.setImageBitmap(null);
                                num_imv.destroyDrawingCache();
                                num_imv.setBackgroundResource(R.drawable.false_icon);
                            } else getNum(readMessage.replace("#", ""));
                        } else {
                            num_imv.setImageBitmap(null);
                            num_imv.destroyDrawingCache();
                            num_imv.setBackgroundResource(R.drawable.true_icon);
                        }
                    }
                    // OK or ERROR after a DIMOD write leads to the PLSCCL write; any other value
                    // is a read reply with four selections for getDi.
                    if (result[0].equals("DIMOD")) {
                        if (result[1].equals("OK")) {
                            di_imv.setImageBitmap(null);
                            di_imv.destroyDrawingCache();
                            di_imv.setBackgroundResource(R.drawable.true_icon);
                            // Bounds go channel by channel, min before max; e.g. min1 0, max1 10
                            // and the rest empty give PLSCCL,0,10,,,,,,#.
                            sendMessageBLT("PLSCCL," + min1.getText().toString() + "," + max1.getText().toString() + "," + min2.getText().toString() + "," + max2.getText().toString() + "," + min3.getText().toString() + "," + max3.getText().toString() + "," + min4.getText().toString() + "," + max4.getText().toString() + "#");

                        } else if (result[1].equals("ERROR")) {
                            di_imv.setImageBitmap(null);
                            di_imv.destroyDrawingCache();
                            di_imv.setBackgroundResource(R.drawable.false_icon);
                            sendMessageBLT("PLSCCL," + min1.getText().toString() + "," + max1.getText().toString() + "," + min2.getText().toString() + "," + max2.getText().toString() + "," + min3.getText().toString() + "," + max3.getText().toString() + "," + min4.getText().toString() + "," + max4.getText().toString() + "#");
                        } else getDi(result[1], result[2], result[3], result[4]);
                    }
                    // Read replies here carry eight values, min then max for each channel, handed
                    // to getPule in that order.
                    if (result[0].equals("PLSCCL")) {
                        if (result[1].equals("OK")) {
                            pule_imv.setImageBitmap(null);
                            pule_imv.destroyDrawingCache();
                            pule_imv.setBackgroundResource(R.drawable.true_icon);

                            // One flag per AI box in order; e.g. only ais2 checked gives
                            // AISEL,0,1,0,0#.
                            checkAsi = "";
                            for (int i = 0; i < asi.size(); i++) {
                                if (asi.get(i).isChecked()) checkAsi += ",1";
                                else checkAsi += ",0";
                            }
                            sendMessageBLT("AISEL" + checkAsi + "#");
                        } else if (result[1].equals("ERROR")) {
                            pule_imv.setImageBitmap(null);
                            pule_imv.destroyDrawingCache();
                            pule_imv.setBackgroundResource(R.drawable.false_icon);

                            checkAsi = "";
                            for (int i = 0; i < asi.size(); i++) {
                                if (asi.get(i).isChecked()) checkAsi += ",1";
                                else checkAsi += ",0";
                            }
                            sendMessageBLT("AISEL" + checkAsi + "#");
                        } else getPule(result[1], result[2], result[3], result[4], result[5], result[6], result[7], result[8]);
                    }
                    // A write answer leads to the DAOSEL write with four flags; a read reply with
                    // four flags goes to getAis.
                    if (result[0].equals("AISEL")) {
                        if (result[1].equals("OK")) {
                            ais_imv.setImageBitmap(null);
                            ais_imv.destroyDrawingCache();
                            ais_imv.setBackgroundResource(R.drawable.true_icon);
                            checkDos = "";
                            for (int i = 0; i < dos.size(); i++) {
                                if (dos.get(i).isChecked()) checkDos += ",1";
                                else checkDos += ",0";
                            }
                            sendMessageBLT("DAOSEL" + checkDos + "#");
                        } else if (result[1].equals("ERROR")) {
                            ais_imv.setImageBitmap(null);
                            ais_imv.destroyDrawingCache();
                            ais_imv.setBackgroundResource(R.drawable.false_icon);

                            checkDos = "";
                            for (int i = 0; i < dos.size(); i++) {
                                if (dos.get(i).isChecked()) checkDos += ",1";
                                else checkDos += ",0";
                            }
                            sendMessageBLT("DAOSEL" + checkDos + "#");
                        } else getAis(result[1], result[2], result[3], result[4]);
                    }
                    // A write answer leads to the IOSTORE write with two flags, e.g. IOSTORE,1,0#
                    // when only io1 is checked; a read reply goes to getDos.
                    if (result[0].equals("DAOSEL")) {
                        if (result[1].equals("OK")) {
                            dos_imv.setImageBitmap(null);
                            dos_imv.destroyDrawingCache();
                            dos_imv.setBackgroundResource(R.drawable.true_icon);
                            checkIo = "";
                            for (int i = 0; i < io.size(); i++) {
                                if (io.get(i).isChecked()) checkIo += ",1";
                                else checkIo += ",0";
                            }
                            sendMessageBLT("IOSTORE" + checkIo + "#");
                        } else if (result[1].equals("ERROR")) {
                            dos_imv.setImageBitmap(null);
                            dos_imv.destroyDrawingCache();
                            dos_imv.setBackgroundResource(R.drawable.false_icon);

                            checkIo = "";
                            for (int i = 0; i < io.size(); i++) {
                                if (io.get(i).isChecked()) checkIo += ",1";
                                else checkIo += ",0";
                            }
                            sendMessageBLT("IOSTORE" + checkIo + "#");
                        } else getDos(result[1], result[2], result[3], result[4]);
                    }
                    // A write answer leads to the IOLED write with the three LED selections, e.g.
                    // IOLED,2,0,5#; a read reply goes to getIo.
                    if (result[0].equals("IOSTORE")) {
                        if (result[1].equals("OK")) {
                            io_imv.setImageBitmap(null);
                            io_imv.destroyDrawingCache();
                            io_imv.setBackgroundResource(R.drawable.true_icon);
                            sendMessageBLT("IOLED," + sp_led1.getSelectedItem() + "," + sp_led2.getSelectedItem() + "," + sp_led3.getSelectedItem() + "#");
                        } else if (result[1].equals("ERROR")) {
                            io_imv.setImageBitmap(null);
                            io_imv.destroyDrawingCache();
                            io_imv.setBackgroundResource(R.drawable.false_icon);
                            sendMessageBLT("IOLED," + sp_led1.getSelectedItem() + "," + sp_led2.getSelectedItem() + "," + sp_led3.getSelectedItem() + "#");
                        } else getIo(result[1], result[2]);
                    }
                    // IOLED ends both IO chains: a write answer only sets the icon, and a read
                    // reply goes to getLed, which clears first.
                    if (result[0].equals("IOLED")) {
                        if (result[1].equals("OK")) {
                            led_imv.setImageBitmap(null);
                            led_imv.destroyDrawingCache();
                            led_imv.setBackgroundResource(R.drawable.true_icon);
                        } else if (result[1].equals("ERROR")) {
                            led_imv.setImageBitmap(null);
                            led_imv.destroyDrawingCache();
                            led_imv.setBackgroundResource(R.drawable.false_icon);
                        } else getLed(result[1], result[2], result[3]);
                    }
                    // Anything received while the status tab is shown, except the VIEW,OK#
                    // acknowledgement, counts as status data: it flashes the indicator, starts the
                    // poll timer once and is parsed line by line.
                    if (tabStatus && !readMessage.equals("VIEW,OK#")) {

                        setStausRun();
                        setStausStop();

                        // Both fields are null only before the first status reply, so from then on
                        // one timer ticks every 5000 ms, with its first tick at once.
                        if (myTask == null & myTimer == null) {
                            myTask = new MyTimerTask();
                            myTimer = new Timer();
                            myTimer.schedule(myTask, 0, 5000);
                        }

                        // Lines are split on CRLF from the message as received, without the "#"
                        // removal applied to result; only the first ten lines reach setUi, and any
                        // further lines are ignored.
                        String splits[] = readMessage.split("\r\n");
                        int le = splits.length;
                        if (le >= 1) {
                            String sp[] = splits[0].split(",");
                            setUi(sp);
                        }
                        if (le >= 2) {
                            String sp[] = splits[1].split(",");
                            setUi(sp);
                        }
                        if (le >= 3) {
                            String sp[] = splits[2].split(",");
                            setUi(sp);
                        }
                        if (le >= 4) {
                            String sp[] = splits[3].split(",");
                            setUi(sp);
                        }
                        if (le >= 5) {
                            String sp[] = splits[4].split(",");
                            setUi(sp);
                        }
                        if (le >= 6) {
                            String sp[] = splits[5].split(",");
                            setUi(sp);
                        }
                        if (le >= 7) {
                            String sp[] = splits[6].split(",");
                            setUi(sp);
                        }
                        if (le >= 8) {
                            String sp[] = splits[7].split(",");
                            setUi(sp);
                        }
                        if (le >= 9) {
                            String sp[] = splits[8].split(",");
                            setUi(sp);
                        }
                        if (le >= 10) {
                            String sp[] = splits[9].split(",");
                            setUi(sp);
                        }
                    }
                    // On the settings tab, the VIEW,OK# answer to view,0# starts the full read
                    // cascade with SERVER#, but only until getLed has cleared first.
                    if (!tabStatus & readMessage.equals("VIEW,OK#") & first) {
                        sendMessageBLT(server);
                    }
                    // Every received message closes the current wait dialog, whichever command it
                    // answers.
                    mProgressDialog.dismiss();
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    deviceName.setText(mConnectedDeviceName);
                    // Swaps to the disconnect button and closes the dialog opened when the link
                    // was requested.
                    connect.setVisibility(View.GONE);
                    disconnect.setVisibility(View.VISIBLE);
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();

                    // Repeats the current tab's view command on each new link, so the status tab
                    // starts getting status lines and the settings tab gets VIEW,OK#, which starts
                    // the read cascade while first is true.
                    if (tabStatus) {
                        sendMessageBLT("view,sta#");
                    } else {
                        sendMessageBLT("view,0#");
                    }

                    break;
                case MESSAGE_TOAST:
                    // A toast from the service is handled as a lost link: the title and buttons go
                    // back to the unlinked state.
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    deviceName.setText("Not connected");
                    connect.setVisibility(View.VISIBLE);
                    disconnect.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Ends the read cascade: the three numbers are used directly as spinner positions, and first
     * is cleared so later VIEW,OK#, COMIPR and HOSTPHONE replies no longer continue into the next
     * section. A non-numeric field throws NumberFormatException from Integer.parseInt.
     */
    public void getLed(String led1, String led2, String led3) {
        sp_led1.setSelection(Integer.parseInt(led1));
        sp_led2.setSelection(Integer.parseInt(led2));
        sp_led3.setSelection(Integer.parseInt(led3));
        led_imv.setImageBitmap(null);
        led_imv.destroyDrawingCache();
        led_imv.setBackgroundResource(R.drawable.true_icon);
        first = false;
    }

    /**
     * Only the exact text "1" checks a box; any other text, including "0", unchecks it. It then
     * asks for IOLED, the last IO section.
     */
    public void getIo(String io_1, String io_2) {
        if (io_1.equals("1")) io1.setChecked(true);
        else io1.setChecked(false);
        if (io_2.equals("1")) io2.setChecked(true);
        else io2.setChecked(false);
        io_imv.setImageBitmap(null);
        io_imv.destroyDrawingCache();
        io_imv.setBackgroundResource(R.drawable.true_icon);
        sendMessageBLT("IOLED#");
    }

    /**
     * Same "1"-or-other rule for the four output boxes; it then asks for IOSTORE.
     */
    public void getDos(String do_1, String do_2, String do_3, String do_4) {
        if (do_1.equals("1")) dos1.setChecked(true);
        else dos1.setChecked(false);
        if (do_2.equals("1")) dos2.setChecked(true);
        else dos2.setChecked(false);
        if (do_3.equals("1")) dos3.setChecked(true);
        else dos3.setChecked(false);
        if (do_4.equals("1")) dos4.setChecked(true);
        else dos4.setChecked(false);

        dos_imv.setImageBitmap(null);
        dos_imv.destroyDrawingCache();
        dos_imv.setBackgroundResource(R.drawable.true_icon);
        sendMessageBLT("IOSTORE#");
    }

    /**
     * Same "1"-or-other rule for the four analog-input boxes; it then asks for DAOSEL.
     */
    public void getAis(String ais_1, String ais_2, String ais_3, String ais_4) {
        if (ais_1.equals("1")) ais1.setChecked(true);
        else ais1.setChecked(false);
        if (ais_2.equals("1")) ais2.setChecked(true);
        else ais2.setChecked(false);
        if (ais_3.equals("1")) ais3.setChecked(true);
        else ais3.setChecked(false);
        if (ais_4.equals("1")) ais4.setChecked(true);
        else ais4.setChecked(false);

        ais_imv.setImageBitmap(null);
        ais_imv.destroyDrawingCache();
        ais_imv.setBackgroundResource(R.drawable.true_icon);
        sendMessageBLT("DAOSEL#");
    }

    /**
     * Copies the eight texts as received, min then max per channel, with no checks, then asks for
     * AISEL.
     */
    public void getPule(String ai_min1, String ai_max1, String ai_min2, String ai_max2, String ai_min3, String ai_max3, String ai_min4, String ai_max4) {
        min1.setText(ai_min1);
        max1.setText(ai_max1);
        min2.setText(ai_min2);
        max2.setText(ai_max2);
        min3.setText(ai_min3);
        max3.setText(ai_max3);
        min4.setText(ai_min4);
        max4.setText(ai_max4);
        pule_imv.setImageBitmap(null);
        pule_imv.destroyDrawingCache();
        pule_imv.setBackgroundResource(R.drawable.true_icon);
        //Send
        sendMessageBLT("AISEL#");
    }

    /**
     * The four numbers become spinner positions directly; since ddList1 to ddList4 hold 0 to 9, a
     * value of 3 selects the item "3". It then asks for PLSCCL.
     */
    public void getDi(String di_1, String di_2, String di_3, String di_4) {
        sp_di1.setSelection(Integer.parseInt(di_1));
        sp_di2.setSelection(Integer.parseInt(di_2));
        sp_di3.setSelection(Integer.parseInt(di_3));
        sp_di4.setSelection(Integer.parseInt(di_4));
        di_imv.setImageBitmap(null);
        di_imv.destroyDrawingCache();
        di_imv.setBackgroundResource(R.drawable.true_icon);
        //Send
        sendMessageBLT("PLSCCL#");

    }

    /**
     * The reply without "#". data[0] is the keyword, so numbers start at index 1, and any
     * number that is missing leaves its field unchanged.
     */
    public void getNum(String reply) {
        // Example: HOSTPHONE,111,222,,, splits to three elements because trailing empty strings
        // are dropped, so num1 and num2 are set and num3 to num5 keep their text.
        String[] data = reply.split(",");
        if (data.length >= 2) num1.setText(data[1]);
        if (data.length >= 3) num2.setText(data[2]);
        if (data.length >= 4) num3.setText(data[3]);
        if (data.length >= 5) num4.setText(data[4]);
        if (data.length >= 6) num5.setText(data[5]);

        num_imv.setImageBitmap(null);
        num_imv.destroyDrawingCache();
        num_imv.setBackgroundResource(R.drawable.true_icon);
        // Only during the first cascade does the time section hand over to the IO section here.
        if (first) {
            sendMessageBLT("DIMOD#");
        }
    }

    /**
     * auto is the mode field. readMessage is the whole reply without "#", split again here so that
     * the time field sp[2] and the day flags from sp[3] onward can be read.
     */
    public void getAu(String readMessage, String auto) {
        // Mode 0 only moves the spinner; no hour or day fields are read.
        if (auto.equals("0")) sp_auto.setSelection(0);
        if (auto.equals("1")) {
            sp_auto.setSelection(1);
            // A device delivers the selection only at the next layout, so the listener is called
            // here to fill hhList for this mode before the hour is matched.
            sp_auto.getOnItemSelectedListener().onItemSelected(sp_auto, null, 1, 1);
            // Example: AREBOOT,1,05:30 gives sp[2] "05:30", hour "05" at hhList position 5 and
            // minute "30" at mmList position 30.
            String sp[] = readMessage.split(",");
            String hour[] = sp[2].split(":");
            String hour1 = hour[0];
            String min = hour[1];
            // hhList now holds 00-99. An hour not in the list leaves the spinner where it was.
            for (int i = 0; i < hhList.size(); i++) {
                if (hour1.equals(hhList.get(i))) hh.setSelection(i);
            }
            for (int i = 0; i < mmList.size(); i++) {
                if (min.equals(mmList.get(i))) spmm.setSelection(i);
            }
        }
        if (auto.equals("2")) {
            sp_auto.setSelection(2);
            // As in mode 1, the listener is run directly so that hhList holds 00 to 23 before the
            // hour is matched.
            sp_auto.getOnItemSelectedListener().onItemSelected(sp_auto, null, 2, 2);
            String sp[] = readMessage.split(",");
            String hour[] = sp[2].split(":");
            String hour1 = hour[0], min = hour[1];
            // All seven boxes are cleared first, so days missing from a short reply end up
            // unchecked.
            mo.setChecked(false);
            tu.setChecked(false);
            we.setChecked(false);
            th.setChecked(false);
            fr.setChecked(false);
            sa.setChecked(false);
            su.setChecked(false);
            if (sp.length >= 4) {
                // sp[3] onward map to checkBoxes in su-to-sa order; e.g.
                // AREBOOT,2,06:15,0,1,0,0,0,1,0 checks only mo and fr.
                for (int i = 3; i < sp.length; i++) {
                    if (sp[i].equals("1"))
                        checkBoxes.get(i - 3).setChecked(true);
                    else checkBoxes.get(i - 3).setChecked(false);
                }

            }
            for (int i = 0; i < hhList.size(); i++) {
                if (hour1.equals(hhList.get(i))) hh.setSelection(i);
            }
            for (int i = 0; i < mmList.size(); i++) {
                if (min.equals(mmList.get(i))) spmm.setSelection(i);
            }
        }
        // The icon is set true whatever mode text arrived, then HOSTPHONE# asks for the phone
        // numbers.
        au_imv.setImageBitmap(null);
        au_imv.destroyDrawingCache();
        au_imv.setBackgroundResource(R.drawable.true_icon);
        sendMessageBLT("HOSTPHONE#");
    }

    /**
     * Selects interval and zone by exact text, and a value not in the list leaves its spinner
     * unchanged; e.g. a zone of +7:00 matches nothing while +07:00 selects position 19. rtcValue
     * is copied as text, then AREBOOT# asks for the auto setting.
     */
    public void getTime(String interval, String zone, String rtcValue) {
        for (int i = 0; i < timeList.size(); i++) {
            if (timeList.get(i).equals(interval)) sp_time.setSelection(i);
        }
        for (int i = 0; i < timezoneList.size(); i++) {
            if (timezoneList.get(i).equals(zone)) sp_timezone.setSelection(i);
        }
        rtc.setText(rtcValue);
        time_imv.setImageBitmap(null);
        time_imv.destroyDrawingCache();
        time_imv.setBackgroundResource(R.drawable.true_icon);
        sendMessageBLT("AREBOOT#");
    }

    /**
     * Copies host and port as text, marks the server icon and asks for the baud rate with COMIPR#.
     */
    public void getServer(String host, String port) {
        ip_edt.setText(host);
        port_edt.setText(port);
        ser_imv.setImageBitmap(null);
        ser_imv.destroyDrawingCache();
        ser_imv.setBackgroundResource(R.drawable.true_icon);
        sendMessageBLT(comipr);
    }

    /**
     * OK and ERROR answer a baud write; any other text is looked up in com_2, and a match selects
     * it and sets the icon, while no match leaves the icon unchanged. In every case, while first
     * is true, the cascade moves on to RTCSYNC#.
     */
    public void getComipr(String s) {
        if (s.equals("OK")) {
            com_imv.setImageBitmap(null);
            com_imv.destroyDrawingCache();
            com_imv.setBackgroundResource(R.drawable.true_icon);
        } else if (s.equals("ERROR")) {
            com_imv.setImageBitmap(null);
            com_imv.destroyDrawingCache();
            com_imv.setBackgroundResource(R.drawable.false_icon);
        } else {
            for (int i = 0; i < com_2.size(); i++) {
                if (com_2.get(i).equals(s)) {
                    sp_com.setSelection(i);
                    com_imv.setImageBitmap(null);
                    com_imv.destroyDrawingCache();
                    com_imv.setBackgroundResource(R.drawable.true_icon);
                    break;
                }
            }
        }
        if (first) sendMessageBLT(time);
    }

    // Updates the status page from one comma-separated status line, keyed by its record id
    public void setUi(String s[]) {
        // s[0] is the record id; ids not listed in this switch are ignored.
        switch (s[0]) {
            // $00: s[2] packs day, month, year, hour, minute and second as two characters each,
            // and s[3] goes to Util.convertFromSecondsToHours for the uptime.
            case "$00":
                if (s.length >= 4) {
                    uptime.setText(Util.convertFromSecondsToHours(s[3]));
                }
                // The local hh hides the Spinner field of that name for the rest of this switch.
                // kt fills any missing pair; e.g. an 8-character s[2] fills d, m, y and hh, while
                // mm and ss show as _.
                String kt = "_", d, m, y, hh, mm, ss;
                if (s.length >= 3) {
                    // Each pair's bounds are checked on their own, so a short field still fills
                    // its leading pairs.
                    if (s[2].length() >= 2) d = s[2].substring(0, 2);
                    else d = kt;
                    if (s[2].length() >= 4) m = s[2].substring(2, 4);
                    else m = kt;
                    if (s[2].length() >= 6) y = s[2].substring(4, 6);
                    else y = kt;

                    if (s[2].length() >= 8) hh = s[2].substring(6, 8);
                    else hh = kt;
                    if (s[2].length() >= 10) mm = s[2].substring(8, 10);
                    else mm = kt;
                    if (s[2].length() >= 12) ss = s[2].substring(10, 12);
                    else ss = kt;
                } else {
                    d = kt;
                    m = kt;
                    y = kt;
                    hh = kt;
                    mm = kt;
                    ss = kt;
                }
                // The output takes the form d/m/y hh:mm:ss, so with no s[2] at all it reads _/_/_
                // _:_:_.
                date_Time.setText(d + "/" + m + "/" + y + " " + hh + ":" + mm + ":" + ss);

                break;
            case "$01":
                // $01: s[1] is the id and s[3] the firmware; s[5] and s[6] show true only for "1",
                // while s[7] shows false only for "0" and true for any other text. s[2] and s[4]
                // are not displayed.
                if (s.length >= 2) {
                    id_device.setText(s[1]);
                }
                if (s.length >= 4) {
                    firmware.setText(s[3]);
                }
                if (s.length >= 6) {
                    if (s[5].equals("1")) {
                        hse.setImageBitmap(null);
                        hse.destroyDrawingCache();
                        hse.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        hse.setImageBitmap(null);
                        hse.destroyDrawingCache();
                        hse.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 7) {
                    if (s[6].equals("1")) {
                        lse.setImageBitmap(null);
                        lse.destroyDrawingCache();
                        lse.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        lse.setImageBitmap(null);
                        lse.destroyDrawingCache();
                        lse.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 8) {
                    if (s[7].equals("0")) {
                        memory.setImageBitmap(null);
                        memory.destroyDrawingCache();
                        memory.setBackgroundResource(R.drawable.false_icon);
                    } else {
                        memory.setImageBitmap(null);
                        memory.destroyDrawingCache();
                        memory.setBackgroundResource(R.drawable.true_icon);
                    }
                }
                break;
            case "$02":
                // $02: up to five values shown as text in the order main, bkp, batt, mcu_temp,
                // ext_temp, each set only when present.
                if (s.length >= 2) {
                    main.setText(s[1]);
                }
                if (s.length >= 3) {
                    bkp.setText(s[2]);
                }
                if (s.length >= 4) {
                    batt.setText(s[3]);
                }
                if (s.length >= 5) {
                    mcu_temp.setText(s[4]);
                }
                if (s.length >= 6) {
                    ext_temp.setText(s[5]);
                }
                break;
            case "$10":
                // $10: s[2] and s[4] to s[8] are shown; s[1] and s[3] are not displayed.
                if (s.length >= 3) {
                    imei.setText(s[2]);
                }
                if (s.length >= 5) {
                    net_name.setText(s[4]);
                }
                if (s.length >= 6) {
                    cell_lac.setText(s[5]);
                }
                if (s.length >= 7) {
                    cell_id.setText(s[6]);
                }
                if (s.length >= 8) {
                    cell_lat.setText(s[7]);
                }
                if (s.length >= 9) {
                    cell_lon.setText(s[8]);
                }
                break;
            case "$11":
                // $11: s[1] is the signal text, s[3] to s[7] drive five icons that are true only
                // for "1", and s[8] of "1" shows SPP while any other text clears it.
                if (s.length >= 2) {
                    signal.setText(s[1]);
                }
                if (s.length >= 4) {
                    if (s[3].equals("1")) {
                        gprs.setImageBitmap(null);
                        gprs.destroyDrawingCache();
                        gprs.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        gprs.setImageBitmap(null);
                        gprs.destroyDrawingCache();
                        gprs.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 5) {
                    if (s[4].equals("1")) {
                        att.setImageBitmap(null);
                        att.destroyDrawingCache();
                        att.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        att.setImageBitmap(null);
                        att.destroyDrawingCache();
                        att.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 6) {
                    if (s[5].equals("1")) {
                        tcp.setImageBitmap(null);
                        tcp.destroyDrawingCache();
                        tcp.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        tcp.setImageBitmap(null);
                        tcp.destroyDrawingCache();
                        tcp.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 7) {
                    if (s[6].equals("1")) {
                        serv.setImageBitmap(null);
                        serv.destroyDrawingCache();
                        serv.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        serv.setImageBitmap(null);
                        serv.destroyDrawingCache();
                        serv.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 8) {
                    if (s[7].equals("1")) {
                        bt.setImageBitmap(null);
                        bt.destroyDrawingCache();
                        bt.setBackgroundResource(R.drawable.true_icon);
                    } else {
                        bt.setImageBitmap(null);
                        bt.destroyDrawingCache();
                        bt.setBackgroundResource(R.drawable.false_icon);
                    }
                }
                if (s.length >= 9) {
                    if (s[8].equals("1")) spp.setText("SPP");
                    else spp.setText("");
                }
                break;
            case "$41":
                // $41: four groups start at s[1], s[5], s[9] and s[13], each flag, value, pw, pc.
                // Flag 0 shows only the flag, flags 1 to 3 add the value, and any other flag shows
                // all four, with ? for missing ones; an absent group shows ? throughout. Example:
                // $41,2,17,5,9,0 gives flag 2 with value 17 and ? for pw and pc, then flag 0 for
                // group 2, and groups 3 and 4 all ?.
                if (s.length >= 2) {
                    if (s[1].equals("0")) {
                        flg1.setText(s[1]);
                        val1.setText("?");
                        pw1.setText("?");
                        pc1.setText("?");
                    } else if (s[1].equals("1") || s[1].equals("2") || s[1].equals("3")) {
                        flg1.setText(s[1]);
                        if (s.length >= 3) {
                            val1.setText(s[2]);
                        } else val1.setText("?");
                        pw1.setText("?");
                        pc1.setText("?");
                    } else {
                        flg1.setText(s[1]);
                        if (s.length >= 3) {
                            val1.setText(s[2]);
                        } else val1.setText("?");
                        if (s.length >= 4) {
                            pw1.setText(s[3]);
                        } else pw1.setText("?");
                        if (s.length >= 5) {
                            pc1.setText(s[4]);
                        } else pc1.setText("?");
                    }

                } else {
                    flg1.setText("?");
                    val1.setText("?");
                    pw1.setText("?");
                    pc1.setText("?");
                }
                if (s.length >= 6) {
                    if (s[5].equals("0")) {
                        flg2.setText(s[5]);
                        val2.setText("?");
                        pw2.setText("?");
                        pc2.setText("?");
                    } else if (s[5].equals("1") || s[5].equals("2") || s[5].equals("3")) {
                        flg2.setText(s[5]);
                        if (s.length >= 7) {
                            val2.setText(s[6]);
                        } else val2.setText("?");
                        pw2.setText("?");
                        pc2.setText("?");
                    } else {
                        flg2.setText(s[5]);
                        if (s.length >= 7) {
                            val2.setText(s[6]);
                        } else val2.setText("?");
                        if (s.length >= 8) {
                            pw2.setText(s[7]);
                        } else pw2.setText("?");
                        if (s.length >= 9) {
                            pc2.setText(s[8]);
                        } else pc2.setText("?");
                    }

                } else {
                    flg2.setText("?");
                    val2.setText("?");
                    pw2.setText("?");
                    pc2.setText("?");
                }

                if (s.length >= 10) {
                    if (s[9].equals("0")) {
                        flg3.setText(s[9]);
                        val3.setText("?");
                        pw3.setText("?");
                        pc3.setText("?");
                    } else if (s[9].equals("1") || s[9].equals("2") || s[9].equals("3")) {
                        flg3.setText(s[9]);
                        if (s.length >= 11) {
                            val3.setText(s[10]);
                        } else val3.setText("?");
                        pw3.setText("?");
                        pc3.setText("?");
                    } else {
                        flg3.setText(s[9]);
                        if (s.length >= 11) {
                            val3.setText(s[10]);
                        } else val3.setText("?");
                        if (s.length >= 12) {
                            pw3.setText(s[11]);
                        } else pw3.setText("?");
                        if (s.length >= 13) {
                            pc3.setText(s[12]);
                        } else pc3.setText("?");
                    }

                } else {
                    flg3.setText("?");
                    val3.setText("?");
                    pw3.setText("?");
                    pc3.setText("?");
                }

                if (s.length >= 14) {
                    if (s[13].equals("0")) {
                        flg4.setText(s[13]);
                        val4.setText("?");
                        pw4.setText("?");
                        pc4.setText("?");
                    } else if (s[13].equals("1") || s[13].equals("2") || s[13].equals("3")) {
                        flg4.setText(s[13]);
                        if (s.length >= 15) {
                            val4.setText(s[14]);
                        } else val4.setText("?");
                        pw4.setText("?");
                        pc4.setText("?");
                    } else {
                        flg4.setText(s[13]);
                        if (s.length >= 15) {
                            val4.setText(s[14]);
                        } else val4.setText("?");
                        if (s.length >= 16) {
                            pw4.setText(s[15]);
                        } else pw4.setText("?");
                        if (s.length >= 17) {
                            pc4.setText(s[16]);
                        } else pc4.setText("?");
                    }

                } else {
                    flg4.setText("?");
                    val4.setText("?");
                    pw4.setText("?");
                    pc4.setText("?");
                }
                break;
            case "$42":
                // $42: each present value is parsed and shown only below 4095, so 4094 shows and
                // 4095 or more gives ?; a non-numeric field throws NumberFormatException.
                if (s.length >= 2) {
                    if (Integer.parseInt(s[1]) < 4095) {
                        ai1.setText(s[1]);
                    } else ai1.setText("?");
                }
                if (s.length >= 3) {
                    if (Integer.parseInt(s[2]) < 4095) {
                        ai2.setText(s[2]);
                    } else ai2.setText("?");
                }
                if (s.length >= 4) {
                    if (Integer.parseInt(s[3]) < 4095) {
                        ai3.setText(s[3]);
                    } else ai3.setText("?");
                }
                if (s.length >= 5) {
                    if (Integer.parseInt(s[4]) < 4095) {
                        ai4.setText(s[4]);
                    } else ai4.setText("?");
                }
                break;
            case "$43":
                // $43: a value is shown only when below 1, so 0 shows as 0 and 1 or more as ?.
                if (s.length >= 2) {
                    if (Integer.parseInt(s[1]) < 1) {
                        do1.setText(s[1]);
                    } else do1.setText("?");
                }
                if (s.length >= 3) {
                    if (Integer.parseInt(s[2]) < 1) {
                        do2.setText(s[2]);
                    } else do2.setText("?");
                }
                if (s.length >= 4) {
                    if (Integer.parseInt(s[3]) < 1) {
                        do3.setText(s[3]);
                    } else do3.setText("?");
                }
                if (s.length >= 5) {
                    if (Integer.parseInt(s[4]) < 1) {
                        do4.setText(s[4]);
                    } else do4.setText("?");
                }
                break;
            case "$44":
                // $44 follows the $42 rule, showing values below 4095 and ? otherwise.
                if (s.length >= 2) {
                    if (Integer.parseInt(s[1]) < 4095) {
                        ao1.setText(s[1]);
                    } else ao1.setText("?");
                }
                if (s.length >= 3) {
                    if (Integer.parseInt(s[2]) < 4095) {
                        ao2.setText(s[2]);
                    } else ao2.setText("?");
                }
                if (s.length >= 4) {
                    if (Integer.parseInt(s[3]) < 4095) {
                        ao3.setText(s[3]);
                    } else ao3.setText("?");
                }
                if (s.length >= 5) {
                    if (Integer.parseInt(s[4]) < 4095) {
                        ao4.setText(s[4]);
                    } else ao4.setText("?");
                }
                break;
            case "$45":
                // $45: s[1] of "1" sets po true, and any other text sets it false.
                if (s[1].equals("1")) {
                    po.setImageBitmap(null);
                    po.destroyDrawingCache();
                    po.setBackgroundResource(R.drawable.true_icon);
                } else {
                    po.setImageBitmap(null);
                    po.destroyDrawingCache();
                    po.setBackgroundResource(R.drawable.false_icon);
                }
                break;
        }
    }

    private void sendMessageBLT(String s) {
        // Every command is sent from the main thread, by click handlers, mHandler or the timer's
        // handler; the text carries its own "#" and nothing else is added.
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            // Nothing is written unless the service reports connected; a toast is shown instead.
            Toast.makeText(getApplicationContext(), "Bạn chưa kết nối đến thiết bị nào !", Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (s.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = s.getBytes();
            mChatService.write(send);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth turned on from onStart's request: the service is set up here, and onResume
        // starts it listening. Left off, the screen closes, as every tap here needs the service.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode != RESULT_OK) finish();
            else if (mChatService == null) setupChat();
        }
        // For REQUEST (0), only the presence of data is checked. The DEVICE_NAME extra must hold
        // at least two lines, with the device address on the second.
        if (requestCode == REQUEST) {
            if (data != null) {
                Bundle extras = data.getExtras();
                String address = extras.getString(DEVICE_NAME);
                String[] split = address.split("\n");
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(split[1]);
                // The dialog opened next is closed when the service reports back with
                // MESSAGE_DEVICE_NAME or MESSAGE_TOAST.
                mChatService.connect(device);
                loading();
            }
        }
    }

    /**
     * Each call shows a new dialog and points mProgressDialog at it; being cancelable, it can be
     * closed with the back key if no reply comes.
     */
    public void loading() {
        mProgressDialog = ProgressDialog.show(MainActivity.this, "", "Please wait...");
        mProgressDialog.setCancelable(true);
    }

    /**
     * Runs on the Timer's own thread, so it only posts an empty message; handler, built on the
     * main thread with the activity, does the view checks and the send there.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

}
