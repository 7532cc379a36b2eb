/*
 * Collects a new user's name, email, phone, birth date and password, checks them, and registers
 * the account on a background task. The task uses either the typed password or the FB token and id
 * held on the application's current user. onCreateView wires the views, a birth-date picker and a
 * phone formatter. The sign-up button runs checkValidation, which copies the inputs into fields
 * that the tasks later read. On success a task writes the returned token and details onto the
 * shared user, adds an account with that token through AccountManager, and hands the result to
 * MainActivity, which swaps in its initial fragment.
 */
package br.com.renneto.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.renneto.R;
import br.com.renneto.model.AccountUtils;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.User;
import br.com.renneto.model.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment implements View.OnClickListener{

	/**
	 * Each onCreateView call points these views at the newest layout.
	 */
	private View view;
	private EditText fullName, emailId, mobileNumber, confirmPassword, 
			password;
	private TextView login, nascimento;
	private Button signUpButton;
	private CheckBox terms_conditions;
	private ProgressBar progressBar;
	private ProgressDialog load;
	/**
	 * Set by checkValidation just before a task starts. The tasks read them from the background
	 * thread, so they hold the values as they were when the button was pressed.
	 */
	private String getEmailId, getFullName, getMobileNumber, getNascimento, getPassword, getConfirmPassword, dateOfBirth;
	private FragmentManager fragmentManager;
	private DatePickerDialog.OnDateSetListener mDateSetListener;
	/**
	 * The application-wide current user. Its getLoginFace flag picks the FB path throughout, and
	 * both tasks write the sign-up results back into it.
	 */
	private User user;
	
	private AccountManager mAccountManager;
	
	public SignUpFragment(){ }

    /**
     * Holds the running password sign-up task. It is cleared in onPostExecute or onCancelled.
     */
    private UserSignUpTask mAuthTask = null;

    private UserSignUpFBTask mAuthFBTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_signup, container, false);
		// The user must be fetched before initViews, because initViews reads its login flag to
		// prefill and lock fields.
		user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
		initViews();
		setListeners();

        mAccountManager = AccountManager.get(view.getContext());

		progressBar = view.findViewById(R.id.progressCadastro);


		// The click listener reads mDateSetListener only when the user taps, so assigning that
		// field further down still takes effect.
		nascimento.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    //Calendar que recebe o ano, mês e dia atual
			    Calendar c = Calendar.getInstance();
			    // The picker opens at today's month and day thirty years back, rather than on the
			    // current date.
			    int ano = c.get(Calendar.YEAR)-30;
			    int mes = c.get(Calendar.MONTH);
			    int dia = c.get(Calendar.DAY_OF_MONTH);

			    //DatePickerDialog que receberá a data setada e um tema para o dialog (opcional)
			    DatePickerDialog dialog = new DatePickerDialog(v.getContext(), AlertDialog.THEME_HOLO_LIGHT, mDateSetListener,ano, mes, dia);
			    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    dialog.show();
			}
		});
			
		mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, so March arrives as 2 and becomes 3.
				monthOfYear = monthOfYear + 1;
			    //Mostro a data selecionada formatada no texto da tela, dia e mês com dois dígitos.
			    nascimento.setText(String.format(Locale.US, "%02d/%02d/%d", dayOfMonth, monthOfYear, year));
			    //Guardo a data no formato mês/dia/ano para calcular a idade
			    dateOfBirth = (monthOfYear + "/" +  dayOfMonth + "/" + year);
			}
		};
		
        // None of these overrides call super, so the base class's own number formatting does not
        // run. Only the mask built below is applied.
        mobileNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            // Count of characters after the cursor. It lets the cursor be put back at the same
            // distance from the end once the text is reformatted.
            private int cursorComplement;

            private boolean backspacingFlag = false;

            // setText inside afterTextChanged calls this watcher again. The flag makes that nested
            // call only reset itself, instead of reformatting in an endless loop.
            private boolean editedFlag = false;

            @Override

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (s != null) {

                    cursorComplement = s.length() - mobileNumber.getSelectionStart();

                }

                // Fewer new characters than replaced ones means a deletion. Masking is skipped
                // then, so backspacing over the punctuation is not undone.
                if (count > after) {

                    backspacingFlag = true;

                } else {

                    backspacingFlag = false;

                }

            }

            @Override

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override

            public void afterTextChanged(Editable s) {

                String string = s.toString();

                // Only digits are kept, so the mask is rebuilt from scratch on each edit.
                String phone = string.replaceAll("[^\\d]", "");

                if (!editedFlag) {

                    if (phone != null && phone.length() >= 7 && !backspacingFlag) {

                        editedFlag = true;

                        // From seven digits up, "11987654321" becomes "(11) 98765-4321".
                        // Everything after the seventh digit goes after the dash.
                        String ans = "(" + phone.substring(0, 2) + ") " + phone.substring(2, 7) + "-" + phone.substring(7);

                        mobileNumber.setText(ans);

                        mobileNumber.setSelection(mobileNumber.getText().length()

                                - cursorComplement);

                    } else if (phone != null && phone.length() >= 2 && !backspacingFlag) {

                        editedFlag = true;

                        // From two to six digits, "119" becomes "(11) 9".
                        String ans = "(" + phone.substring(0, 2) + ") " + phone.substring(2);

                        mobileNumber.setText(ans);

                        if (mobileNumber.getText() != null)

                            mobileNumber.setSelection(mobileNumber.getText()

                                    .length() - cursorComplement);

                    }

                } else {

                    editedFlag = false;

                }

            }

        });
		return view;
	}

	private void initViews() {
		// Must run after the layout is inflated, because every lookup goes through view.
		// setListeners depends on these references.
		fragmentManager = getActivity().getSupportFragmentManager();
		fullName = view.findViewById(R.id.fullName);
		emailId = view.findViewById(R.id.userEmailId);
		mobileNumber = view.findViewById(R.id.mobileNumber);
        nascimento = view.findViewById(R.id.idade);
		password = view.findViewById(R.id.password);
		confirmPassword = view.findViewById(R.id.confirmPassword);
		signUpButton = view.findViewById(R.id.signUpBtn);
		login = view.findViewById(R.id.already_user);
		terms_conditions = view.findViewById(R.id.terms_conditions);
		
		// Setting text selector over textviews
		XmlResourceParser xrp = getResources().getXml(R.xml.text_selector);
		// If the colour selector fails to load, the exception is swallowed and the texts keep
		// their layout colours. The parser is closed either way.
		try {
			ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
			
			login.setTextColor(csl);
			terms_conditions.setTextColor(csl);
		} catch (Exception e) {
		}
		xrp.close();
		
		// For a FB login the name and email come from the user, and the password fields are
		// locked. The asterisks only fill the boxes: the FB task sends an empty password.
		if(user.getLoginFace()){
			fullName.setText(user.getName());
			emailId.setText(user.getEmail());
			password.setEnabled(false);
			confirmPassword.setEnabled(false);
			password.setText("********");
			confirmPassword.setText("********");
		}
	}

	// Set Listeners
	private void setListeners() {
		signUpButton.setOnClickListener(this);
		login.setOnClickListener(this);
	}

	// Set Click Listeners
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.signUpBtn:

			// Call checkValidation method
			checkValidation();
			break;

		case R.id.already_user:
			// Clears the FB flag so the login screen starts in plain mode. It then swaps
			// LoginFragment into the R.id.tela container under the Utils.Login_Fragment tag.
			user.setLoginFace(false);
			// Replace login fragment
			fragmentManager.beginTransaction().setCustomAnimations(R.anim.left_enter, R.anim.right_out).replace(R.id.tela, new LoginFragment(), Utils.Login_Fragment).commit();
			break;
		}

	}

	// Check Validation Method
	private void checkValidation() {

		// Get all edittext texts
		getFullName = fullName.getText().toString();
		// Snapshots every input into the fields that the sign-up tasks read later.
		getEmailId = emailId.getText().toString();
		getMobileNumber = mobileNumber.getText().toString();
		getNascimento = nascimento.getText().toString();
		getPassword = password.getText().toString();
		getConfirmPassword = confirmPassword.getText().toString();

		// Pattern match for email id
		Pattern p = Pattern.compile(Utils.regEx);
		Matcher m = p.matcher(getEmailId);
		
		// The default SimpleDateFormat parser accepts the unpadded "3/5/1990" stored by the date
		// listener.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // When no date was picked, strDate stays at the current time, and getAge turns that into
        // 0.
        Date strDate = new Date();
		try {
			if(dateOfBirth != null)
        		strDate = sdf.parse(dateOfBirth);
        	else 
        		new CustomToast().Show_Toast(getActivity(), view,
						"Informe a data de nascimento.");
        }
        catch (ParseException e) {
           new CustomToast().Show_Toast(getActivity(), view,
						"Necessário ser maior de 18 anos.");
           return;
        }
        
		// "(11) 98765-4321" becomes "11987654321" before it is checked and sent.
		getMobileNumber = getMobileNumber.replaceAll("[^\\d]", "");
		getMobileNumber = getMobileNumber.replaceAll("-", "");
		
		// The displayed birth date loses its slashes too: "05/03/1990" becomes "05031990", and this
		// is the birth date the tasks send and store.
		getNascimento = getNascimento.replaceAll("[^\\d]", "");
		getNascimento = getNascimento.replaceAll("-", "");
		
        // Check if any required field is empty
		if (getFullName.equals("") || getFullName.length() == 0 || getEmailId.equals("") || getEmailId.length() == 0 || getNascimento.equals("")|| getNascimento.length() == 0  || getMobileNumber.equals("") || getMobileNumber.length() == 0|| (getPassword.equals("") && !user.getLoginFace()) || (getPassword.length() == 0 && !user.getLoginFace()) || (getConfirmPassword.equals("") && !user.getLoginFace()) || (getConfirmPassword.length() == 0 && !user.getLoginFace())){
			
			// The checks run in order, and only the first failing one shows its message. The
			// password checks are skipped for a FB login.
			new CustomToast().Show_Toast(getActivity(), view,
					"Todos campos necessários.");

		// Check if email id valid or not
		} else if (!m.find())
			new CustomToast().Show_Toast(getActivity(), view,
					"Seu Email não é válido.");
		 // Check if user age > 18 years or not
		else if (getAge(strDate) < 18)
			new CustomToast().Show_Toast(getActivity(), view,
					"Necessário ser maior de 18 anos.");
		// Check if both password should be equal
		else if (!getConfirmPassword.equals(getPassword) && !user.getLoginFace())
			new CustomToast().Show_Toast(getActivity(), view,
					"As senhas digitadas não são iguais.");
		// Make sure user should check Terms and Conditions checkbox
		else if (!terms_conditions.isChecked())
			new CustomToast().Show_Toast(getActivity(), view,
					"Os Termos e Políticas não foram aceitos.");

		// Else do signup
		else{
			// The spinner is hidden in finishLogin, or when the sign-up fails.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();

			// The FB flag picks the task. Each task is created fresh per press, because an
			// AsyncTask can be executed only once.
			if(user.getLoginFace()){
                mAuthFBTask = new UserSignUpFBTask();
                mAuthFBTask.execute((Void) null);
            }else {
                mAuthTask = new UserSignUpTask();
                mAuthTask.execute((Void) null);
            }
        }

    }

    /**
     * Works from Calendar fields in the default time zone. A birth date after now yields 0, which
     * the 18-year check rejects.
     */
    public static int getAge(Date dob) {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        int age = 0;

        birthDate.setTime(dob);
        if (birthDate.after(today)) {
            return 0;
        }

        int year1 = today.get(Calendar.YEAR);
        int year2 = birthDate.get(Calendar.YEAR);
        // The plain year difference is reduced by one when this year's birthday is still ahead.
        age = year1 - year2;

        int dayOfYear1 = today.get(Calendar.DAY_OF_YEAR);
        int dayOfYear2 = birthDate.get(Calendar.DAY_OF_YEAR);

        int month1 = today.get(Calendar.MONTH);
        int month2 = birthDate.get(Calendar.MONTH);

        int day1 = today.get(Calendar.DAY_OF_MONTH);
        int day2 = birthDate.get(Calendar.DAY_OF_MONTH);

        //Decrement age if the birthday has not been reached yet this year
        if ((dayOfYear2 - dayOfYear1) > 3 || month2 > month1 || (month2 == month1 && day2 > day1)) {
            // For a birthday in December checked in June, month2 is 11 and month1 is 5, so the age
            // drops by one.
            age--;
        }
        return age;
    }

    /**
     * Registers with the typed password. It runs the network call off the main thread and finishes
     * on the main thread.
     */
    public class UserSignUpTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {

            // The last two arguments are the FB token and id, sent empty for a password sign-up.
            String resp = AuthPreferences.serverAuthenticate.sendPostSignUp(getFullName,getEmailId, getPassword, getMobileNumber, getNascimento, "", "");
            String token = null;

            final Intent res = new Intent();
            // A reply that fails to parse as JSON, or lacks "acecess_token", returns an Intent
            // without extras. onPostExecute treats that as a failure because the token extra is
            // null.
            try {
                JSONObject obj = new JSONObject(resp);
                token = obj.getString("acecess_token");
            } catch (JSONException e) {
                return res;
            }

            // Writes to the shared user from the background thread, before the account is added.
            user.setAccountType(AccountUtils.ACCOUNT_TYPE);
            user.setAccountName(getEmailId);
            user.setToken(token);
            user.setEmail(getEmailId);
            user.setName(getFullName);
            user.setMobileNumber(getMobileNumber);
            user.setBirthDate(getNascimento);
            user.setLoginFace(false);

            // These extras carry the account name, type and token that finishLogin reads back.
            // They are also what MainActivity receives as the authenticator result.
            if (resp != null && !resp.isEmpty()) {
                res.putExtra(AccountManager.KEY_ACCOUNT_NAME, getEmailId);
                res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.ACCOUNT_TYPE);
                res.putExtra(AccountManager.KEY_AUTHTOKEN, token);
                res.putExtra(AuthPreferences.PARAM_USER_EMAIL, getEmailId);
                res.putExtra(AuthPreferences.PARAM_USER_MOBILE_NUMBER, getMobileNumber);
                res.putExtra(AuthPreferences.PARAM_USER_BIRTH_DATE, getNascimento);
                res.putExtra(AuthPreferences.ARG_IS_ADDING_NEW_ACCOUNT, true);
            }

            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {

            // Clears the reference whatever the outcome, so a later press can start a new task.
            mAuthTask = null;

            // If logged in then load Home screen again
            if (intent.getStringExtra(AccountManager.KEY_AUTHTOKEN) == null) {
                progressBar.setVisibility(View.GONE);
                // Once the screen has been left there is no one to tell.
                if (getActivity() != null)
                    new CustomToast().Show_Toast(getActivity(), view,
                            getString(R.string.error_incorrect_info));
            } else {
                finishLogin(intent);
            }

        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }

        /**
         * Hides the spinner and registers the account with AccountManager. If the fragment is
         * still attached, it reports the extras as the authenticator result.
         */
        private void finishLogin(Intent intent) {

            String getEmailId = intent.getStringExtra(AuthPreferences.PARAM_USER_EMAIL);
            String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

            final Account account = new Account(getEmailId, accountType);
            progressBar.setVisibility(View.GONE);
            // The account is added with no password. The server token is stored separately under
            // AUTH_TOKEN_TYPE.
            mAccountManager.addAccountExplicitly(account, null, null);
            // The token type must match the type the rest of the app asks
            // AccountManager for.
            mAccountManager.setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, authtoken);

            // The account is already stored at this point. A detached fragment only skips the
            // hand-off to MainActivity.
            MainActivity activity = (MainActivity) SignUpFragment.this.getActivity();
            if (activity == null) return;
            activity.setAccountAuthenticatorResult(intent.getExtras());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.replaceInitFragment();
        }
    }


    /**
     * FB sign-up. It first fetches the avatar, then registers with the FB token and id in place of
     * a password, then uploads the avatar bitmap with the new token.
     */
    public class UserSignUpFBTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {

            // The avatar status string is kept and passed to onPostExecute under "getAvatar".
            // There it is compared with "OK".
            String response = AuthPreferences.serverAuthenticate.getUserAvatarFacebook(user);

            String resp = AuthPreferences.serverAuthenticate.sendPostSignUp(getFullName,getEmailId, "", getMobileNumber, getNascimento, user.getTokenFB(), user.getFBId());
            String token = null;

            final Intent res = new Intent();

            try {
                JSONObject obj = new JSONObject(resp);
                token = obj.getString("acecess_token");
            } catch (JSONException e) {
                return res;
            }

            // The avatar upload and the user update happen only for a non-empty token. An empty
            // one leaves the Intent without extras, which counts as a failure.
            if (!token.isEmpty()) {
                String resSend = AuthPreferences.serverAuthenticate.sendPostUserFBAvatar(token, user.getBitmapImage());

                user.setAccountType(AccountUtils.ACCOUNT_TYPE);
                user.setAccountName(getEmailId);
                user.setToken(token);
                user.setEmail(getEmailId);
                user.setName(getFullName);
                user.setMobileNumber(getMobileNumber);
                user.setBirthDate(getNascimento);
                user.setLoginFace(true);

                if (!resp.isEmpty()) {
                    res.putExtra(AccountManager.KEY_ACCOUNT_NAME, getEmailId);
                    res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountUtils.ACCOUNT_TYPE);
                    res.putExtra(AccountManager.KEY_AUTHTOKEN, token);
                    // The FB token travels as the password extra of the authenticator result.
                    res.putExtra(AccountManager.KEY_PASSWORD, user.getTokenFB());
                    res.putExtra(AuthPreferences.PARAM_USER_EMAIL, getEmailId);
                    res.putExtra(AuthPreferences.PARAM_USER_MOBILE_NUMBER, getMobileNumber);
                    res.putExtra(AuthPreferences.ARG_IS_ADDING_NEW_ACCOUNT, true);
                    // Both avatar replies ride along, so the main thread can report each one
                    // separately.
                    res.putExtra("getAvatar", response);
                    res.putExtra("sendAvatar", resSend);
                }
            }

            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {

            // Clears the reference so the button can start a new FB sign-up.
            mAuthFBTask = null;

            // If logged in then load Home screen again
            if (intent.getStringExtra(AccountManager.KEY_AUTHTOKEN) == null) {
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null)
                    new CustomToast().Show_Toast(getActivity(), view,
                        "Não foi possível registrar!");
            }
            else
            {
                // Avatar failures only show a message, while the screen is shown; sign-up still
                // completes through finishLogin.
                if (!"OK".equals(intent.getStringExtra("getAvatar")) && getActivity() != null)
                    new CustomToast().Show_Toast(getActivity(), view,
                            "Não foi possível obter seu avatar!");

                // The upload result is checked separately from the fetch result. Either one
                // failing shows the same message.
                if (!"OK".equals(intent.getStringExtra("sendAvatar")) && getActivity() != null)
                    new CustomToast().Show_Toast(getActivity(), view,
                            "Não foi possível obter seu avatar!");

                finishLogin(intent);
            }
        }

        @Override
        protected void onCancelled() {
            mAuthFBTask = null;
        }

        /**
         * Same steps as the password task's finishLogin: store the account and token, then report
         * to MainActivity only while the fragment is attached.
         */
        private void finishLogin(Intent intent) {
            String getEmailId = intent.getStringExtra(AuthPreferences.PARAM_USER_EMAIL);
            String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

            final Account account = new Account(getEmailId, accountType);
            progressBar.setVisibility(View.GONE);
            // The account is stored without a password, even though the result Intent carries the
            // FB token as one.
            mAccountManager.addAccountExplicitly(account, null, null);
            mAccountManager.setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, authtoken);

            MainActivity activity = (MainActivity) SignUpFragment.this.getActivity();
            if (activity == null) return;
            activity.setAccountAuthenticatorResult(intent.getExtras());
			activity.setResult(Activity.RESULT_OK, intent);
			activity.replaceInitFragment();
        }
    }
}
