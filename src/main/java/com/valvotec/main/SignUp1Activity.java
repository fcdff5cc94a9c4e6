/*
 * Runs the first sign-up step, where the user types an email twice and a password twice. Each of
 * the four fields has a text watcher that shows its clear button only while the field holds text.
 * Each clear button has a listener that empties its field, which fires the watcher again and hides
 * the button. The continue button checks the fields in a fixed order and flags only the first
 * problem. When every check passes, a consent dialog either carries the values on to
 * SignUp2Activity or returns to MainActivity.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.ConnectionUtil;
import com.valvotec.util.CustomAlertDialog;

import java.util.regex.Pattern;

/*
 * SignUp1Activity First SignUp Acitivity
 * 
 * */
public class SignUp1Activity extends CommonActivity {

    String emailval, passval;
    /**
     * Copies of the four fields taken on each continue press. The Grant Permission callback reads
     * these later, so it sends what was typed at the last press, not the live text.
     */
    String email1, remail1, pass1, cpass1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup1);

        // Tapping the background layout hides the soft keyboard. It uses the decor view's window
        // token, so this works whichever field has focus.
        findViewById(R.id.signupLayout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        Button continueButton = (Button) this.findViewById(R.id.conti1);
        final EditText email = (EditText) findViewById(R.id.emailAddress);
        final EditText remail = (EditText) findViewById(R.id.retypeemail);
        final EditText pass = (EditText) findViewById(R.id.password);
        final EditText cpass = (EditText) findViewById(R.id.confirmpassword);

        // Each watcher keeps its own field, so afterTextChanged can tell from the field's id which
        // clear button to toggle.
        email.addTextChangedListener(new SignUp1TextWatcher(email));
        remail.addTextChangedListener(new SignUp1TextWatcher(remail));
        pass.addTextChangedListener(new SignUp1TextWatcher(pass));
        cpass.addTextChangedListener(new SignUp1TextWatcher(cpass));

        Button clearEmailBtn = (Button) findViewById(R.id.btnClearEmail);
        // Each listener is given the button it is attached to and branches on that stored button's
        // id, not on the clicked view argument.
        clearEmailBtn.setOnClickListener(new ClearButtonListener(clearEmailBtn));

        Button clearRetypeEmailBtn = (Button) findViewById(R.id.btnClearReTypeEmail);
        clearRetypeEmailBtn.setOnClickListener(new ClearButtonListener(clearRetypeEmailBtn));

        Button clearPasswordBtn = (Button) findViewById(R.id.btnClearPassword);
        clearPasswordBtn.setOnClickListener(new ClearButtonListener(clearPasswordBtn));

        Button btnClearConfirmPassword = (Button) findViewById(R.id.btnClearConfirmPassword);
        btnClearConfirmPassword.setOnClickListener(new ClearButtonListener(btnClearConfirmPassword));

        continueButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int emailLength = email.length();
                int removemail = remail.length();
                int passLength = pass.length();
                int cpassLength = cpass.length();

                emailval = email.getText().toString();
                passval = pass.getText().toString();

                email1 = email.getText().toString();
                remail1 = remail.getText().toString();
                pass1 = pass.getText().toString();
                cpass1 = cpass.getText().toString();

                Pattern pattern = Pattern.compile("^[A-Z0-9._&%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

                // The chain stops at the first failure, so a press shows one error at most. For
                // example, an empty email together with mismatched passwords shows only the
                // email-required error. An empty field also gets its right padding reset, because
                // its clear button is hidden.
                if (emailLength <= 0) {
                    email.setError(getText(R.string.email_required));
                    email.setPadding(5, 0, 0, 0);
                } else if (!pattern.matcher(email.getText().toString()).matches()) {
                    email.setError(getText(R.string.emailristriction));
                } else if (removemail <= 0) {
                    remail.setError(getText(R.string.email_required));
                    remail.setPadding(5, 0, 0, 0);
                } else if (!pattern.matcher(remail.getText().toString()).matches()) {
                    remail.setError(getText(R.string.emailristriction));
                } else if (!email1.equals(remail1)) {
                    remail.setError(getText(R.string.emailnotmatch));
                } else if (passLength <= 0) {
                    pass.setError(getText(R.string.password_required));
                    pass.setPadding(5, 0, 0, 0);
                } else if (cpassLength <= 0) {
                    cpass.setError(getText(R.string.password_required));
                    cpass.setPadding(5, 0, 0, 0);
                } else if (!pass1.equals(cpass1)) {
                    cpass.setError(getText(R.string.match_pass));
                } else {
                    // Only reached when every check passes. Nothing is navigated here; the dialog
                    // buttons decide where the user goes.
                    showAlertDialog(SignUp1Activity.this, "Permission Request", "Some Personal Information will be needed to build Compliant DDL Report's with DVIR's and to provide Customer Supports");
                }
            }
        });

        Button signIn = (Button) this.findViewById(R.id.signin);

        signIn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // CLEAR_TOP together with finish() brings back an existing MainActivity in the
                // task, closing whatever sits above it, instead of stacking a new copy.
                Intent intent = new Intent(SignUp1Activity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Public, taking a View, which is the shape a layout's android:onClick attribute calls. It
     * does the same as the sign-in button.
     */
    public void getCancel(View view) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void forGotPass(View v) {
        // The reset page is opened in a browser by appending ResetPassword directly to the base
        // URL from ConnectionUtil. No separator is added between the two.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ConnectionUtil.getWebServiceBaseUrl(getApplicationContext()) + "ResetPassword"));
        startActivity(browserIntent);
    }

    /**
     * This empty override swallows the back key. The user leaves this screen only through sign-in,
     * cancel or one of the dialog buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Both dialog buttons start an activity, dismiss the dialog and finish this one, so Back
     * cannot return the user to this screen.
     */
    public void showAlertDialog(Context context, String pTitle, String pMsg) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
        builder.setTitle(pTitle).setMessage(pMsg);
        builder.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The same values go out under several keys. email1 is sent as both emailAddress
                // and email, pass1 as both password and pass. The retyped copies and an action of
                // signUp are sent as well.
                Intent intent = new Intent(getApplicationContext(), SignUp2Activity.class);
                intent.putExtra("emailAddress", email1);
                intent.putExtra("password", pass1);
                intent.putExtra("email", email1);
                intent.putExtra("remail", remail1);
                intent.putExtra("pass", pass1);
                intent.putExtra("cpass", cpass1);
                intent.putExtra("action", "signUp");
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("No Thank you", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SignUp1Activity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Toggles the clear button that belongs to the watched field, chosen by the field's id. A
     * field with any other id is ignored.
     */
    private class SignUp1TextWatcher implements TextWatcher {

        private View view;

        private SignUp1TextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String val = s.toString();
            if (view.getId() == R.id.emailAddress) {
                Button btnClearEmail = (Button) findViewById(R.id.btnClearEmail);
                // Empty text hides the button with GONE. Padding is not reset here; the clear
                // listener and the continue checks do that.
                if (val.equals("")) {
                    btnClearEmail.setVisibility(View.GONE);
                } else {
                    btnClearEmail.setVisibility(View.VISIBLE);
                    // Right padding becomes 30 while the button shows. ClearButtonListener sets it
                    // back to 0 when it empties the field.
                    view.setPadding(5, 0, 30, 0);
                }
            } else if (view.getId() == R.id.retypeemail) {
                Button btnClearRetypeEmail = (Button) findViewById(R.id.btnClearReTypeEmail);
                if (val.equals("")) {
                    btnClearRetypeEmail.setVisibility(View.GONE);
                } else {
                    btnClearRetypeEmail.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            } else if (view.getId() == R.id.password) {
                Button btnClearPassword = (Button) findViewById(R.id.btnClearPassword);
                if (val.equals("")) {
                    btnClearPassword.setVisibility(View.GONE);
                } else {
                    btnClearPassword.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            } else if (view.getId() == R.id.confirmpassword) {
                Button btnClearConfirmPass = (Button) findViewById(R.id.btnClearConfirmPassword);
                if (val.equals("")) {
                    btnClearConfirmPass.setVisibility(View.GONE);
                } else {
                    btnClearConfirmPass.setVisibility(View.VISIBLE);
                    view.setPadding(5, 0, 30, 0);
                }
            }
        }
    }

    /**
     * Maps a clear button's id to its field, empties that field and resets its right padding.
     */
    private class ClearButtonListener implements OnClickListener {

        private View view;

        private ClearButtonListener(View view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {

            if (view.getId() == R.id.btnClearEmail) {
                EditText emailEdTxt = (EditText) findViewById(R.id.emailAddress);
                // setText fires the field's watcher, which hides this same button because the text
                // is now empty.
                emailEdTxt.setText("");
                emailEdTxt.setPadding(5, 0, 0, 0);
            } else if (view.getId() == R.id.btnClearReTypeEmail) {
                EditText reTypeEmailEdTxt = (EditText) findViewById(R.id.retypeemail);
                reTypeEmailEdTxt.setText("");
                reTypeEmailEdTxt.setPadding(5, 0, 0, 0);
            } else if (view.getId() == R.id.btnClearPassword) {
                EditText passwordEdTxt = (EditText) findViewById(R.id.password);
                passwordEdTxt.setText("");
                passwordEdTxt.setPadding(5, 0, 0, 0);
            } else if (view.getId() == R.id.btnClearConfirmPassword) {
                EditText cPasswordEdTxt = (EditText) findViewById(R.id.confirmpassword);
                cPasswordEdTxt.setText("");
                cPasswordEdTxt.setPadding(5, 0, 0, 0);
            }
        }
    }
}
