/*
 * Lets a teacher view and edit the bank card used for payouts, then submit it to the server. The
 * screen starts from the card details passed in the launching intent, and a JSON snapshot of that
 * starting state is kept. The bank and the province and city are picked on other screens: the bank
 * comes back through onActivityResult, and the place comes back through a broadcast. On save, the
 * form is validated and compared with the snapshot. Only changed data is posted, and a successful
 * post returns the new details to the caller and closes the screen.
 */
package im.dayi.app.android.module.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.ValidateUtils;
import com.minevia.android.common.web.ApiRequest;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.LocalProvider;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.GenItem;
import im.dayi.app.android.module.teacher.view.MessageEditView;
import im.dayi.app.android.module.teacher.view.TeacherInfoShowView;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class BankCardActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    /**
     * Row whose value text holds the chosen bank name, or the placeholder set in setData until a
     * bank is picked.
     */
    TeacherInfoShowView bankCardType;
    MessageEditView bankCardNumber ,bankCardName ,bankCardMessage;
    /**
     * Bank names offered in the picker; each one becomes a GenItem whose key and value are both
     * the name.
     */
    ArrayList<String> bankList;
    /**
     * Full card number as received from the intent. When the field shows text containing '*', this
     * is the number that gets validated against nothing and sent in its place.
     */
    String bankCardNumberStr;
    private static final int SELECT_BANK = 0x11;
    TextView mProvince ,mCity;
    /**
     * Ids of the chosen province and city. They are sent in the payload and returned to the
     * caller, and start as 0 when the intent carries none.
     */
    int provinceId = 0 ,cityId = 0;
    /**
     * JSON from getInfo taken right after the form is filled. onClick compares against it to skip
     * a request when nothing changed.
     */
    String origin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbTitle("银行卡");
        setContentView(R.layout.user_bank_card_view);
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("保存");
        setAbMenuOnClickListener(this);
        bankList = LocalProvider.getSupportBanks();
        bankCardType = (TeacherInfoShowView) bindView(R.id.bank_card_type,this);
        bankCardNumber = (MessageEditView) bindView(R.id.bank_card_number,this);
        bankCardNumber.getValueText().setInputType(InputType.TYPE_CLASS_NUMBER);
        bankCardName = (MessageEditView) bindView(R.id.bank_card_name,this);
        bankCardMessage = (MessageEditView) bindView(R.id.bank_card_host_message,this);
        mProvince = (TextView)bindView(R.id.province,this);
        mCity = (TextView)bindView(R.id.city,this);

        // setData must run before getInfo, so the snapshot reflects the incoming values rather
        // than empty fields.
        fillStyleAndKey();
        setData();
        origin = getInfo();
        // The place picker is started with lastType 1. Only broadcasts carrying that value update
        // the labels and ids, and a broadcast without the extra reads as 0 and is ignored.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("lastType",0);
                if(type == 1){
                    mProvince.setText(intent.getStringExtra("province"));
                    mCity.setText(intent.getStringExtra("city"));
                    provinceId = intent.getIntExtra("province_id",0);
                    cityId = intent.getIntExtra("city_id",0);
                }
            }
        };
        registerReceiver(br, "ACTION_UPDATE_PLACES");
    }
    private void fillStyleAndKey(){
        bankCardType.setKey("银行卡").setMustWriteVisible(false).setUnderLineVisible(true).setRightArrowVisible(false);
        bankCardNumber.setKey("卡号").setMustWriteVisible(false).setUnderLineVisible(true);
        bankCardName.setKey("持卡人姓名").setMustWriteVisible(false).setUnderLineVisible(false);
        bankCardMessage.setKey("开户行信息").setMustWriteVisible(false).setUnderLineVisible(false);
    }
    private void setData(){
        bankCardType.setText("请选择");
        bankCardNumber.setHint("请输入");
        bankCardName.setHint("请输入");
        bankCardMessage.setHint("请输入");
        // Province and city ids default to 0 when the caller passes none.
        provinceId = getIntent().getIntExtra("bank_province_id",0);
        cityId = getIntent().getIntExtra("bank_city_id",0);
        String bank_name = getIntent().getStringExtra("bank_name");
        if(!TextUtils.isEmpty(bank_name)){
            bankCardType.setText(bank_name);
        }
        bankCardNumberStr = getIntent().getStringExtra("bank_card_number");
        if(!TextUtils.isEmpty(bankCardNumberStr)){
            // Shows the stored number in a display form. Any text containing '*' is later treated
            // as this untouched display and swapped back for bankCardNumberStr.
            bankCardNumber.setText(StringUtils.bankCardWord(bankCardNumberStr));
            // The first tap on the prefilled number clears it so a new number can be typed. The
            // listener removes itself so later taps don't wipe what the user entered.
            bankCardNumber.getValueText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bankCardNumber.setText("");
                    bankCardNumber.getValueText().setOnClickListener(null);
                }
            });
        }
        bankCardName.setText(getIntent().getStringExtra("bank_card_name"));
        bankCardMessage.setText(getIntent().getStringExtra("bank_card_branch"));
        mProvince.setText(getIntent().getStringExtra("bank_province"));
        mCity.setText(getIntent().getStringExtra("bank_city"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.public_ab_general_menu:
                // The keyboard is hidden before validation so toasts and the progress dialog
                // aren't covered.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(bankCardMessage.getValueText().getWindowToken(),0);
                if(check()){
                    // If the current JSON still contains the snapshot (identical strings do), the
                    // screen closes without calling the server.
                    if(getInfo().contains(origin)){
                        finish();
                    }else{
                        requestBankCardModify();
                    }
                }
                break;
            case R.id.bank_card_type :
                Intent intent = new Intent(this ,ChooseListActivity.class);
                ArrayList<GenItem> li = new ArrayList<GenItem>();
                for(String st: bankList ){
                    li.add(new GenItem(st ,st));
                }
                // The picker returns the chosen GenItem under "item" with request code
                // SELECT_BANK, which onActivityResult reads.
                intent.putExtra("item_list", li);
                intent.putExtra("list_title", "选择银行");
                startActivityForResult(intent, SELECT_BANK);
                break;
            case R.id.bank_card_number :
                // A masked number is cleared before editing so the user doesn't append digits to
                // the '*' display.
                if(!bankCardNumber.isEmpty() && bankCardNumber.getValueText().getText().toString().contains("*")){
                    bankCardNumber.setText("");
                }
                requestEdit(bankCardNumber);
                break;
            case R.id.bank_card_name :
                requestEdit(bankCardName);
                break;
            case R.id.province:
                Intent provinceIntent = new Intent(this ,PlacesListActivity.class);
                // type 0 asks for a province list and type 1 for a city list. The current names
                // are passed along, and the city list also needs the province.
                provinceIntent.putExtra("type", 0);
                provinceIntent.putExtra("lastType", 1);
                provinceIntent.putExtra("province", mProvince.getText().toString());
                startActivity(provinceIntent);
                break;
            case R.id.city:
                Intent cityIntent = new Intent(this ,PlacesListActivity.class);
                cityIntent.putExtra("type", 1);
                cityIntent.putExtra("lastType", 1);
                cityIntent.putExtra("province", mProvince.getText().toString());
                cityIntent.putExtra("city", mCity.getText().toString());
                startActivity(cityIntent);
                break;
            case R.id.bank_card_host_message :
                requestEdit(bankCardMessage);
                break;
        }
    }
    private void requestEdit(MessageEditView edit){
        edit.getValueText().requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit.getValueText(),0);
    }
    /**
     * Checks fields top to bottom and stops at the first failure with a toast. The order is bank,
     * number, holder name, province, city, then branch info.
     */
    private boolean check(){
        String bank_type = bankCardType.getValueText().getText().toString();
        // The placeholder text counts as no bank chosen, as does an empty field.
        if(bankCardType.isEmpty() || "请选择".equals(bank_type)){
            ToastUtil.show("银行卡不能为空");
            return false;
        }
        if(bankCardNumber.isEmpty()){
            ToastUtil.show("卡号不能为空");
            return false;
        }else{
            String bank_card_number = bankCardNumber.getValueText().getText().toString();
            // A number containing '*' is the untouched stored one and skips the format check.
            // Typed numbers must be exactly 16 or 19 digits. For example, 6222021234567890 (16
            // digits) passes, while a 17-digit or 18-digit entry fails.
            if(!bank_card_number.contains("*"))
            if(!ValidateUtils.validate(bank_card_number , "^(\\d{16}|\\d{19})$" )){
                ToastUtil.show("请填写正确的银行卡号！");
                return false;
            }
        }
        if(bankCardName.isEmpty()){
            ToastUtil.show("持卡人姓名不能为空");
            return false;
        }
        if(TextUtils.isEmpty(mProvince.getText().toString())){
            ToastUtil.show("请选择开户行所在省");
            return false;
        }
        if(TextUtils.isEmpty(mCity.getText().toString())){
            ToastUtil.show("请选择开户行所在市");
            return false;
        }
        if(bankCardMessage.isEmpty()){
            ToastUtil.show("开户行信息不能为空");
            return false;
        }
        return true;
    }
    // Builds the JSON payload; a masked card number is replaced by the stored full number.
    private String getInfo(){
        String bankName = bankCardType.getValueText().getText().toString();
        String bankCardNumber1 = bankCardNumber.getValueText().getText().toString();
        if(!bankCardNumber1.isEmpty() && bankCardNumber1.contains("*")){
            bankCardNumber1 = bankCardNumberStr;
        }
        String bankCardName1 = bankCardName.getValueText().getText().toString();
        String bankCardMessage1 = bankCardMessage.getValueText().getText().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"bank_name\":").append(JSONObject.quote(bankName));
        sb.append(", \"bank_card_number\":").append(JSONObject.quote(bankCardNumber1));
        sb.append(", \"bank_card_name\":").append(JSONObject.quote(bankCardName1));
        // The ids are appended unquoted as JSON numbers. Text fields go through JSONObject.quote,
        // which adds the quotes and escapes characters like '"' inside names.
        sb.append(", \"bank_card_province_id\":").append(provinceId);
        sb.append(", \"bank_card_city_id\":").append(cityId);
        sb.append(", \"bank_card_branch\":").append(JSONObject.quote(bankCardMessage1));
        sb.append("}");
        return sb.toString();
    }
    /**
     * Posts category "1" with the getInfo JSON as the info parameter. A progress dialog stays up
     * until either callback runs.
     */
    private void requestBankCardModify(){
        final RequestParams params = BaseApi.generateRequestParams() ;
        String url = "https://t.tutor.example/api/app/teacher/change_pay_info/";
        params.put("category", "1");
        // Values are copied into finals before the async call, so the result intent carries what
        // was submitted. provinceId and cityId are the exception: they are read from the fields
        // when the response arrives.
        final String bankName = bankCardType.getValueText().getText().toString();
        String bankCardNumber1 = bankCardNumber.getValueText().getText().toString();
        if(!bankCardNumber1.isEmpty() && bankCardNumber1.contains("*")){
            bankCardNumber1 = bankCardNumberStr;
        }
        final String bankCardNumber2 = bankCardNumber1;
        final String bankCardName1 = bankCardName.getValueText().getText().toString();
        final String bankCardMessage1 = bankCardMessage.getValueText().getText().toString();
        final String bankCardCity1 = mCity.getText().toString();
        final String bankCardProvince1 = mProvince.getText().toString();
        params.put("info",getInfo());
        CustomProgressDialog.showProgressDialog(BankCardActivity.this, false, "正在请求");
        ApiRequest.post(url,params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomProgressDialog.hideProgressDialog();
                if(responseBody != null && responseBody.length > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // A retcode of 1 means the change was accepted. Any other value shows the
                        // server's msg and keeps the screen open.
                        if(jsonObject.optInt("retcode") == 1){
                            ToastUtil.show(jsonObject.optString("msg"));
                            Intent intent = new Intent();
                            // The extra keys match those setData reads, so the caller can pass
                            // this result straight back when reopening the screen.
                            intent.putExtra("bank_name",bankName);
                            intent.putExtra("bank_province_id",provinceId);
                            intent.putExtra("bank_city_id", cityId);
                            intent.putExtra("bank_card_number",bankCardNumber2);
                            intent.putExtra("bank_card_name" ,bankCardName1);
                            intent.putExtra("bank_card_branch" ,bankCardMessage1);
                            intent.putExtra("bank_province" ,bankCardProvince1);
                            intent.putExtra("bank_city" ,bankCardCity1);
                            setResult(RESULT_OK,intent);
                            finish();
                        }else{
                            ToastUtil.show(jsonObject.optString("msg"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    ToastUtil.show("请求失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                CustomProgressDialog.hideProgressDialog();
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bank pick is handled. Since each item's value is the bank name string,
        // the cast to String holds.
        if (resultCode == RESULT_OK && requestCode == SELECT_BANK )
        {
            final GenItem item = (GenItem) data.getSerializableExtra("item");
            bankCardType.setText((String) item.value);
        }
    }
}
