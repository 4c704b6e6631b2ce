/*
 * Screen for editing stored scale settings: number, sex, unit display, birth date, height, level,
 * device type and an auto flag. onCreate binds the views, then loads each value from SettingUtil
 * into fields and widgets; radio groups and dialogs change those fields as the user edits. Save
 * parses number and height from the text boxes, marks the first run as done in the "share"
 * preferences, writes the fields through SettingUtil and returns RESULT_OK. Cancel only closes the
 * screen.
 */
package quarero.redo.ble8.readwrite2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

import quarero.redo.ble8.util.SettingUtil;

public class SettingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText etNumber, etUnit, etHeight;
    private RadioGroup radioGroup1, radioGroup2;
    private RadioButton rbMan, rbWoman, rbL1, rbL2, rbL3;
    private Button btnAge, btnType, btnAuto, btnCancel, btnSave;

    /**
     * Working copies of the settings, written out only on save. sex is 1 for man and 0 otherwise,
     * level 0 to 2 follows the three level buttons, and type 1 to 3 follows arrayType in order.
     */
    private int number, unit, sex, height, level, type, autoIndex, typeIndex;
    private boolean auto;
    private String age;
    /**
     * Row i of this array stands for type i + 1; editType and the label code rely on this order.
     */
    private String[] arrayType = {"脂肪秤", "人体秤", "婴儿秤"};
    /**
     * Row 0 means auto on, row 1 off.
     */
    private String[] arrayAuto = {"是", "否"};

    private SettingUtil settingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        // initView must run first, because initData uses the views it finds.
        initData();
    }

    void initView() {
        etNumber = findViewById(R.id.et_number);
        etUnit = findViewById(R.id.et_unit);
        etHeight = findViewById(R.id.et_height);

        radioGroup1 = findViewById(R.id.radioGroup1);
        radioGroup2 = findViewById(R.id.radioGroup2);

        rbMan = findViewById(R.id.rb_man);
        rbWoman = findViewById(R.id.rb_woman);
        rbL1 = findViewById(R.id.rb_l1);
        rbL2 = findViewById(R.id.rb_l2);
        rbL3 = findViewById(R.id.rb_l3);

        btnAge = findViewById(R.id.btn_age);
        btnType = findViewById(R.id.btn_type);
        btnAuto = findViewById(R.id.btn_auto);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSave = findViewById(R.id.btn_save);
    }

    void initData() {
        // Listeners are attached before the saved values are applied below, so the setChecked
        // calls can also run onCheckedChanged; for a stored sex of 0 or 1 and level 0 to 2 it
        // writes back the same values.
        radioGroup1.setOnCheckedChangeListener(this);
        radioGroup2.setOnCheckedChangeListener(this);
        btnAge.setOnClickListener(this);
        btnType.setOnClickListener(this);
        btnAuto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        settingUtil = new SettingUtil(this);
        number = settingUtil.getNumber();
        etNumber.setText(String.valueOf(number));
        sex = settingUtil.getSex();
        // Any stored sex other than 1 shows the woman button.
        if (sex == 1) {
            rbMan.setChecked(true);
            rbWoman.setChecked(false);
        } else {
            rbMan.setChecked(false);
            rbWoman.setChecked(true);
        }
        unit = settingUtil.getUnit();
        // KG is also the fallback for a unit code other than 1, 2 or 3.
        String unitString = "KG";
        if (unit == 1) {
            unitString = "KG";
        } else if (unit == 2) {
            unitString = "LB";
        } else if (unit == 3) {
            unitString = "ST:LB";
        }
        etUnit.setText(unitString);
        age = settingUtil.getAgeString();
        btnAge.setText(age);
        height = settingUtil.getHeight();
        etHeight.setText(String.valueOf(height));
        level = settingUtil.getLevel();
        // Level 2 checks the third button, 1 the second, and any other value the first.
        if (level == 2) {
            rbL1.setChecked(false);
            rbL2.setChecked(false);
            rbL3.setChecked(true);
        } else if (level == 1) {
            rbL1.setChecked(false);
            rbL3.setChecked(false);
            rbL2.setChecked(true);
        } else {
            rbL3.setChecked(false);
            rbL2.setChecked(false);
            rbL1.setChecked(true);
        }
        type = settingUtil.getType();
        // Types 3 and 2 get their own labels; 1 or any other value shows the first label.
        String tp = "脂肪秤";
        if (type == 3) {
            tp = "婴儿秤";
        } else if (type == 2) {
            tp = "人体秤";
        }
        btnType.setText(tp);
        auto = settingUtil.getAuto();
        btnAuto.setText(auto ? "是" : "否");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_age:
                editAge();
                break;
            case R.id.btn_type:
                editType();
                break;
            case R.id.btn_auto:
                editAuto();
                break;
            case R.id.btn_save:
                // Both fields must hold a plain integer; otherwise nothing is stored and the
                // screen stays open.
                try {
                    number = Integer.parseInt(etNumber.getText().toString().trim());
                    height = Integer.parseInt(etHeight.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "编号和身高须为整数", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The isFirstRun flag is cleared only once both numbers parse; commit writes it
                // synchronously.
                SharedPreferences sharedPreferences = this.getSharedPreferences("share", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isFirstRun", false);
                editor.commit();
                // Fields, not widgets, are saved here: sex and level come from the radio
                // listeners, and age, type and auto from their dialogs.
                settingUtil.setSex(sex);
                settingUtil.setLevel(level);
                settingUtil.setNumber(number);
                settingUtil.setAge(age);
                settingUtil.setHeight(height);
                settingUtil.setType(type);
                settingUtil.setAuto(auto);
                // The intent names ScanActivity but carries no extras; the caller receives it with
                // RESULT_OK.
                Intent intent = new Intent();
                intent.setClass(this, ScanActivity.class);
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The two groups are told apart by id. For sex, any id other than the man button,
        // including -1 from a cleared group, gives 0; for level, an id not among the three buttons
        // leaves level unchanged.
        switch (radioGroup.getId()) {
            case R.id.radioGroup1:
                if (checkedId == R.id.rb_man) {
                    sex = 1;
                } else {
                    sex = 0;
                }
                break;
            case R.id.radioGroup2:
                if (checkedId == R.id.rb_l1) {
                    level = 0;
                } else if (checkedId == R.id.rb_l2) {
                    level = 1;
                } else if (checkedId == R.id.rb_l3) {
                    level = 2;
                }
                break;
        }
    }

    /**
     * Opens a date picker at the date held in age, or at today when age is empty. age is read as
     * year-month-day with a 1-based month, while DatePickerDialog uses 0-based months, hence the
     * minus one here and the plus one when a date is picked.
     */
    void editAge() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (!age.equals("")) {
            String[] strSplit = age.split("\\-");
            year = Integer.parseInt(strSplit[0]);
            month = Integer.parseInt(strSplit[1]) - 1;
            day = Integer.parseInt(strSplit[2]);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int pickedYear, int pickedMonth, int pickedDay) {
                // Written without zero padding: picking 7 March 1990 gives pickedMonth 2, so age
                // becomes 1990-3-7.
                age = pickedYear + "-" + (pickedMonth + 1) + "-" + pickedDay;
                btnAge.setText(age);
            }
        }, year, month, day).show();
    }

    /**
     * Types 1 and 2 map to rows 0 and 1, and any other value to row 2, so an unknown type
     * preselects the last row.
     */
    void editType() {
        int sel;
        if (type == 1) {
            sel = 0;
        } else if (type == 2) {
            sel = 1;
        } else {
            sel = 2;
        }
        // start from the preselected item so confirming without a choice keeps the type
        typeIndex = sel;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("设备类型")
                .setSingleChoiceItems(arrayType, sel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        typeIndex = which;
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the row back into a type by adding one; a typeIndex outside 0 to 2
                        // leaves type unchanged.
                        if (typeIndex == 0) {
                            type = 1;
                        } else if (typeIndex == 1) {
                            type = 2;
                        } else if (typeIndex == 2) {
                            type = 3;
                        }
                        // Same label rule as in initData; both places must change together if
                        // arrayType changes.
                        String tp = "脂肪秤";
                        if (type == 3) {
                            tp = "婴儿秤";
                        } else if (type == 2) {
                            tp = "人体秤";
                        }
                        btnType.setText(tp);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Cancelling discards the row choice, since only the confirm handler reads
                    // typeIndex and it is reset on the next open.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.show();
    }

    void editAuto() {
        int sel;
        // true maps to row 0 of arrayAuto and false to row 1.
        if (auto) {
            sel = 0;
        } else {
            sel = 1;
        }
        // start from the preselected item so confirming without a choice keeps the setting
        autoIndex = sel;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("是否自动")
                .setSingleChoiceItems(arrayAuto, sel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        autoIndex = which;
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 turns auto on and row 1 off; the button label is then refreshed
                        // from the field.
                        if (autoIndex == 0) {
                            auto = true;
                        } else if (autoIndex == 1) {
                            auto = false;
                        }
                        btnAuto.setText(auto ? "是" : "否");
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Cancelling discards the row choice, since only the confirm handler reads
                    // autoIndex.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.show();
    }
}
