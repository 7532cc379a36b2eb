/*
 * Shows a form for editing the current user's name, mobile number and password, fills it from the
 * user held by MyApplication, and sends the changes to the server in the background. onCreateView
 * fills the fields, adds a watcher that masks the mobile number as it is typed, and hooks the send
 * button to checkValidation. checkValidation stores the field texts in fields that AlteraDadosTask
 * later reads, so it must run before the task starts. On an "OK" reply the task copies the new
 * name and digits-only number into the shared user object and leaves the screen; on any other
 * reply it shows an error.
 */
package br.com.renneto.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import br.com.renneto.R;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.User;

public class AlterarDadosFragment extends Fragment {

    private View view;
    private Button enviar;
    private ImageButton imageButtonBackAD;
    private EditText nome, celular, senha, confirmaSenha;
    private ProgressBar taskProgress;
    private AlteraDadosTask alterarTask;
    /**
     * Filled by checkValidation and read by AlteraDadosTask on its worker thread; they hold what
     * the task sends and what the user object gets on success.
     */
    private String getFullName, getMobileNumber, getPassword, getConfirmPassword;
    /**
     * The same User instance MyApplication returns, so changes made here are seen by any other
     * code that holds it.
     */
    private User user;

    public AlterarDadosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_alterar_dados, container, false);
        user = ((MyApplication)getActivity().getApplication()).getCurrentUser();

        nome = view.findViewById(R.id.edtTextADfullName);
        celular = view.findViewById(R.id.edtTextADmobileNumber);
        senha = view.findViewById(R.id.edtTextADpassword);
        confirmaSenha = view.findViewById(R.id.edtTextADconfirmPassword);
        enviar = view.findViewById(R.id.buttonADEnviar);
        taskProgress = view.findViewById(R.id.progressAD);


        nome.setText(user.getName());
        celular.setText(user.getMobileNumber());
        // Both password fields start with the same placeholder, so they pass the empty and match
        // checks in checkValidation until the user edits them.
        senha.setText("********");
        confirmaSenha.setText("********");
        // When getLoginFace is true, name and passwords are locked, and checkValidation skips the
        // password rules for this user.
        if(user.getLoginFace()){
            nome.setEnabled(false);
            senha.setEnabled(false);
            confirmaSenha.setEnabled(false);
        }
        // The overrides below don't call the superclass, so the mask comes only from this code:
        // the digits are pulled out and laid out as (DD) DDDDD-DDDD.
        celular.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;
            // Number of characters after the cursor, used to put the cursor back at the same
            // distance from the end after reformatting.
            private int cursorComplement;

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Taken before the edit; with "(11) 9876" and the cursor at the end this is 0, so
                // after reformatting the cursor goes to the new end.
                cursorComplement = s.length()-celular.getSelectionStart();
                // we've just pressed backspace
                if (count > after) {
                    backspacingFlag = true;
                } else {
                    backspacingFlag = false;
                }
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                String string = s.toString();
                String phone = string.replaceAll("[^\\d]", "");
                // setText below fires this watcher again; editedFlag makes that nested call only
                // clear the flag, which stops an endless loop of reformatting.
                if (!editedFlag) {
                    // Deleting is never reformatted, so backspace can remove brackets and dash.
                    // Example: digits 11987654321 give (11) 98765-4321; with 7 to 10 digits the
                    // last part is just shorter, so 1198765 gives (11) 98765-.
                    if(phone.length() >= 7 && !backspacingFlag) {
                        // we changed the entry
                        editedFlag = true;
                        String ans = "(" + phone.substring(0, 2) + ") " +
                                phone.substring(2,7) + "-" +
                                phone.substring(7);
                        celular.setText(ans);
                        celular.setSelection(celular.getText().length()-cursorComplement);
                    }
                    else if(phone.length() >= 2 && !backspacingFlag) {
                        // we changed the entry
                        editedFlag = true;
                        // With 2 to 6 digits only the area code is bracketed, so 11987 gives (11)
                        // 987.
                        String ans = "(" + phone.substring(0, 2) + ") " +
                                phone.substring(2);
                        celular.setText(ans);
                        celular.setSelection(celular.getText().length()-cursorComplement);
                    }
                }else {
                    // once the watcher is re/activated, we avoid re-running it
                    // since we changed the entry
                    editedFlag = false;
                }
            }
        });

        imageButtonBackAD = view.findViewById(R.id.imageButtonBackAD);
        imageButtonBackAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation also fills the fields the task reads, so it has to come before the
                // task is created.
                if(checkValidation()) {
                    taskProgress.setVisibility(View.VISIBLE);
                    taskProgress.bringToFront();
                    alterarTask = new AlteraDadosTask();
                    alterarTask.execute((Void) null);
                }
            }
        });

        return view;
    }

    // Check Validation Method
    private boolean checkValidation() {

        // Get all edittext texts
        getFullName = nome.getText().toString();
        getMobileNumber = celular.getText().toString();
        getPassword = senha.getText().toString();
        getConfirmPassword = confirmaSenha.getText().toString();

        // The server and the user object get digits only, so (11) 98765-4321 becomes 11987654321.
        getMobileNumber = getMobileNumber.replaceAll("[^\\d]", "");
        getMobileNumber = getMobileNumber.replaceAll("-", "");

        // Check that all required fields are filled
        if (getFullName.equals("") || getFullName.length() == 0
                || getMobileNumber.equals("") || getMobileNumber.length() == 0
                || (getPassword.equals("") && !user.getLoginFace())
                || (getPassword.length() == 0 && !user.getLoginFace() )
                || (getConfirmPassword.equals("") && !user.getLoginFace())
                || (getConfirmPassword.length() == 0 && !user.getLoginFace()))
        {
            // Any empty name or number fails here; the two password fields only count when
            // getLoginFace is false.
            new CustomToast().Show_Toast(getActivity(), view,
                    "Todos campos necessários.");
            return false;
        }else if (!getConfirmPassword.equals(getPassword) && !user.getLoginFace() ){
            new CustomToast().Show_Toast(getActivity(), view,
                    "As senhas digitadas não são iguais.");
            return false;
        }else
            return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs the update call off the main thread and handles the reply on it; alterarTask is cleared
     * when it ends or is cancelled.
     */
    public class AlteraDadosTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // Blocks this worker thread until the server answers; the user's token is sent with
            // the new values.
            String resp = AuthPreferences.serverAuthenticate.sendPostUserUpdate(user.getToken(), getFullName, getMobileNumber, getPassword);
            Intent res = new Intent();

            // A null or empty reply leaves the extra out, so onPostExecute reads null and treats
            // it as a failure.
            if (resp != null && !resp.isEmpty())
                res.putExtra("resp", resp);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent res) {
            alterarTask = null;
            taskProgress.setVisibility(View.GONE);


            // Only the exact reply "OK" counts as success; calling equals on the literal also
            // covers a missing extra.
            if ("OK".equals(res.getStringExtra("resp"))){
                // The local user changes only after the server confirms; the password is not kept
                // on the user object.
                user.setName(getFullName);
                user.setMobileNumber(getMobileNumber);
                // The user keeps the change; the message and the way back are skipped once the
                // screen has been left.
                if (getActivity() == null) return;
                new CustomToast().Show_Toast(getActivity(), getActivity().getWindow().getDecorView().getRootView(), "Alterações realizadas!");
                getFragmentManager().popBackStack();
            }else if (getActivity() != null){
                new CustomToast().Show_Toast(getActivity(), getActivity().getWindow().getDecorView().getRootView(), "Erro na solicitação!");
            }
        }

        @Override
        protected void onCancelled() {
            alterarTask = null;
        }
    }



}
