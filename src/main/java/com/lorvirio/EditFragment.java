/*
 * Shows a one-line input screen and reports the outcome to the host activity; its title, hint,
 * input type and validation come from the arguments bundle. onAttach requires the activity to
 * implement FragmentToActivityCallBack. onCreateView inflates the layout and then runs initViews,
 * which needs rootView already set. Confirm checks the text against a pattern when the mode or
 * flags ask for it, while cancel skips all checks. Both send a Bundle through onResult with the
 * stored requestCode and the fixed code 28, then pass a back press to the activity; the other
 * lifecycle methods only log.
 */
package com.lorvirio;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import alarm.ui.FragmentToActivityCallBack;

public class EditFragment extends Fragment{
    /**
     * Null when the fragment was created without arguments; the confirm handler checks for that
     * before reading flags.
     */
    Bundle arguments;
    FragmentToActivityCallBack callback;
    /**
     * Sent back in every onResult call. It is -1 when the key is missing, and it keeps the int
     * default 0 when there are no arguments at all.
     */
    int requestCode;
    Context context;
    Button confirmButton;
    Button cancelButton;
    TextView title;
    /**
     * Title text, also compared with MainActivity.setCurrentValueHint to decide whether the entry
     * is validated.
     */
    String mode;
    EditText editText;
    private View rootView;

    // initview 方法
    private void initViews() {
        context=getActivity();
        title = rootView.findViewById(R.id.yeditTextView1);
        editText = rootView.findViewById(R.id.yeditEditText1);
        confirmButton = rootView.findViewById(R.id.editButton1);
        cancelButton = rootView.findViewById(R.id.editButton2);
        arguments = getArguments();
        // Without arguments the method stops before any listener is attached, so neither button
        // does anything and the layout's own title and hint stay.
        if(arguments==null){
            Log.w("DynamicFragment", "接收Activity传值bundle为空即没有传值要判断一下");
            return;
        }
        requestCode=arguments.getInt("requestCode",-1);
        mode=arguments.getString("string_data");
        title.setText(mode);
        int inputType = arguments.getInt("int_data", 0);
        String hintString = arguments.getString("data");
        if(hintString!=null){
            // 设置hint
            SpannableString spanString = new SpannableString(hintString);

            editText.setHint(spanString);
            // Hides the hint while the field has focus. On gaining focus the hint is saved in the
            // view's tag and cleared, and on losing focus it is put back from that tag. The
            // listener is set only when a hint was passed.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText et = (EditText) v;
                    String hint;
                    if (!hasFocus) {
                        // 失去焦点
                        hint = et.getTag().toString();
                        et.setHint(hint);
                    } else {
                        // 得到焦点
                        et.setTag(et.getHint().toString());

                        et.setHint(null);
                    }

                }
            });
        }

        //0为不改变键盘
        switch (inputType){
            // 0 keeps the layout's input type. -1 sets plain text, and 8192 sets a decimal number.
            // -8192 keeps the current type but limits keys to digits, '.', '+' and '-'. Any other
            // value is applied as raw InputType flags.
            case 0:
                break;
            case -1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);//使用平台默认值作为输入文本
                break;
            case 8192:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);//带小数的数字类型
                break;
            case -8192:
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.+-"));//可自定义输入的字符
                break;
            default:
                editText.setInputType(inputType);
                break;
        }
        confirmButton.setOnClickListener(new ConfirmClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
    }

    @Override
    public void onPause() {
        Log.d("计米器闹钟", getTag()+"onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("计米器闹钟", getTag()+"onResme");
        // Focusing here fires the focus listener, so the hint disappears as soon as the screen
        // shows.
        editText.requestFocus();
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d("计米器闹钟", getTag()+"onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("计米器闹钟", getTag()+"onStop");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("计米器闹钟", getTag()+"onViewStateRestored");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Log.d("计米器闹钟", getTag()+"onAttach");
        super.onAttach(context);
        try {
            // The cast fails at attach time when the host lacks the callback, instead of later on
            // a button press.
            callback = (FragmentToActivityCallBack) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity未实现接口FragmentToActivityCallBack");
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("计米器闹钟", getTag()+"onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Log.d("计米器闹钟", getTag()+"onCreateAnimation");
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Log.d("计米器闹钟", getTag()+"onCreateAnimator");
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("计米器闹钟", getTag()+"onCreateView");
        rootView= inflater.inflate(R.layout.y_edit, null, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d("计米器闹钟", getTag()+"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("计米器闹钟", getTag()+"onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("计米器闹钟", getTag()+"onDetach");
        super.onDetach();
    }

    private class ConfirmClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String s= editText.getText().toString();
            // Checks for numbers joined by + or -, each with an optional unit m, h, min or s, and
            // with an optional leading minus. matches needs the whole text to fit: "1.5h+20min-3"
            // passes, while "1.5hh" and an empty field fail with a toast, and nothing is sent.
            if(MainActivity.setCurrentValueHint.equals(mode) || (arguments != null && arguments.getBoolean("setdistance",false))){
                if (!s.matches("^(-)?\\d+(\\.\\d+)?(m|h|min|s)?(([+\\-])\\d+(\\.\\d+)?(m|h|min|s)?)*")){
                    Toast.makeText(context,"非法",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Checks for one or more segments joined by one or more '/', each starting with '-'. A
            // segment is a number with an optional m, or a number followed by kg and optionally by
            // a negative number with m. "-2.5kg-10m/-3" passes, while "2kg" fails because it lacks
            // the minus. When both checks apply, the text must pass both.
            if(arguments != null && arguments.getBoolean("editbookwarm",false)){
                if (!s.matches("((^-\\d+(\\.\\d+)?(m)?)|(^-\\d+(\\.\\d+)?kg(-\\d+(\\.\\d+)?m)?))(/+((-\\d+(\\.\\d+)?(m)?)|(-\\d+(\\.\\d+)?kg(-\\d+(\\.\\d+)?m)?)))*")) {
                    Toast.makeText(context,"非法",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Log.d("计米器闹钟", getTag()+"onClick:"+s);
            Bundle bundle=new Bundle();
            // Y/N true marks a confirmed entry, and result holds the raw text exactly as typed.
            bundle.putBoolean("Y/N",true);
            bundle.putString("result",s);
            if(EditFragment.this.callback!=null) {
                // Code 28 is the same for confirm and cancel, so the receiver tells them apart by
                // Y/N.
                EditFragment.this.callback.onResult(EditFragment.this.requestCode, 28, bundle);
            }
            // The result is delivered before the back press, while the fragment is still attached
            // to its activity.
            EditFragment.this.getActivity().onBackPressed();
        }
    }
    private class CancelClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The cancel bundle carries only Y/N false and has no result key.
            editText.setText("");
            Bundle bundle=new Bundle();
            bundle.putBoolean("Y/N",false);
            if(EditFragment.this.callback!=null) {
                EditFragment.this.callback.onResult(EditFragment.this.requestCode, 28, bundle);
            }
            EditFragment.this.getActivity().onBackPressed();
        }
    }
}
