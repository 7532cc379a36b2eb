/*
 * Shows the signed-in user's profile (name, email, phone and photo), read from the application's
 * current User, and offers three actions: editing the data, changing the photo, and deleting an
 * account. Editing and photo changes each open as a child fragment in this screen's own container.
 * Server work runs in three AsyncTasks that call AuthPreferences.serverAuthenticate off the main
 * thread and pass the reply back in an Intent under "resp". Only "OK" counts as success, and each
 * task sets its own field back to null when it finishes or is cancelled. setFotoPerfil stores a
 * new bitmap on the User, and onCreateView shows that cached bitmap instead of downloading the
 * avatar again.
 */
package br.com.renneto.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renneto.R;
import br.com.renneto.model.AccountUtils;
import br.com.renneto.model.AuthPreferences;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.User;
import br.com.renneto.model.Utils;
import br.com.renneto.presenter.ActivityCommunicator;

@SuppressWarnings("ALL")
public class PerfilFragment extends Fragment {


    /**
     * Set in onAttach from the hosting activity, so that activity must implement
     * ActivityCommunicator.
     */
    private ActivityCommunicator activityCommunicator;
    /**
     * Taken from MyApplication in onCreateView and read again by the back stack listener and every
     * task.
     */
    private User user;
    private Button buttonApagarConta;
    private Button buttonAlterarDados;
    private Button buttonAlterarFoto;
    private View view;
    private TextView nomeUser;
    private TextView emailUser;
    private TextView telefoneUser;
    private ImageView imageViewUserFoto;
    /**
     * Each task field is non-null only while its task runs; the task clears it in onPostExecute or
     * onCancelled.
     */
    private UserDeleteTask deleteTask;
    private UserNewAvatarTask newAvatarTask;
    private UserAvatarTask mAvatarTask = null;
    private AccountManager mAccountManager;
    /**
     * Maps a Surface rotation constant to the degrees set on the photo view. For example, a
     * display at ROTATION_90 gives 0 and one at ROTATION_0 gives 90.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Both parameters are ignored, and no arguments bundle is set.
     */
    public static PerfilFragment newInstance(String text, String s1) {
        return new PerfilFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the user's name and phone again when a child screen such as AlterarDados closes.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                nomeUser.setText(user.getName());
                telefoneUser.setText(user.getMobileNumber());
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_perfil, container, false);
        mAccountManager = AccountManager.get(view.getContext());
        // The same User object is later given the new bitmap by setFotoPerfil.
        user = ((MyApplication) getActivity().getApplication()).getCurrentUser();
        buttonApagarConta       = view.findViewById(R.id.buttonApagarConta);
        buttonAlterarDados      = view.findViewById(R.id.buttonAlterarDados);
        buttonAlterarFoto       = view.findViewById(R.id.buttonAlterarFoto);
        imageViewUserFoto       = view.findViewById(R.id.imageViewUserFoto);
        nomeUser                = view.findViewById(R.id.textViewNome);
        emailUser               = view.findViewById(R.id.textViewEmail);
        telefoneUser            = view.findViewById(R.id.textViewTelefone);

        // Deleting takes two dialogs: this yes/no confirmation, then the account picker in
        // removeAccount.
        buttonApagarConta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Deseja apagar sua conta?")
                        .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeAccount();
                                dialog.dismiss();
                            }

                        })
                        .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }

        });
        buttonAlterarDados.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                Fragment changeFragment    = new AlterarDadosFragment();
                ft.replace(R.id.child_fragment_container_Perfil, changeFragment);
                // Popping this entry, by back navigation, is what fires the listener registered in
                // onCreate.
                ft.addToBackStack(Utils.Alterar_Fragment);
                ft.commit();
            }

        });

        buttonAlterarFoto.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                updateFoto();
            }

        });
        nomeUser.setText(user.getName());
        emailUser.setText(user.getEmail());
        telefoneUser.setText(user.getMobileNumber());
        // A bitmap already cached on the user avoids a download. With no bitmap and no avatar URL,
        // the image view keeps whatever the layout gives it.
        if (user.getBitmapImage() != null){
            imageViewUserFoto.setImageBitmap(user.getBitmapImage());

        }else {
            if (user.getAvatarURL() != null && !user.getAvatarURL().isEmpty()) {
                mAvatarTask = new UserAvatarTask();
                mAvatarTask.execute((Void) null);
            }
        }

        return  view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set title bar
        getActivity().setTitle("Meu Perfil");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Throws with a readable message if the hosting activity does not implement
            // ActivityCommunicator.
            activityCommunicator = (ActivityCommunicator)getActivity();
        }catch (ClassCastException e){
            throw  new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Lists every account of this type for the user to pick from; the chosen account is handed to
     * the delete task.
     */
    public void removeAccount() {
        final Account availableAccounts[] = mAccountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE);
        // names keeps the same order as availableAccounts, so the index a click reports selects
        // the matching Account. With no accounts of this type, the list is empty.
        String names[] = new String[availableAccounts.length];
        for (int i = 0; i < availableAccounts.length; i++) {
            names[i] = availableAccounts[i].name;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Clique na conta para apagar:")
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTask = new UserDeleteTask();
                        // The delete request sent to the server carries the picked account's own
                        // token, and that account is the local one removed afterwards.
                        deleteTask.execute(availableAccounts[which]);

                    }

                })
                .create()
                .show();
    }

    /**
     * Opens FotoFragment in profile-photo mode: no relato and fotoRelato false. The entry is
     * unnamed, but closing it still triggers the onCreate listener.
     */
    public void updateFoto(){
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment changeFragment    = new FotoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("relato", null);
        bundle.putBoolean("fotoRelato", false);
        changeFragment.setArguments(bundle);
        ft.replace(R.id.child_fragment_container_Perfil, changeFragment);
        ft.addToBackStack(null);
        ft.commit();
    }
    /**
     * Shows the photo file at the user's avatar path, caches it on the user, then uploads it with
     * UserNewAvatarTask.
     */
    public void setFotoPerfil(){

        Bitmap bitmap = BitmapFactory.decodeFile(user.getAvatarPath());
        // decodeFile gives null when the file is missing or cannot be decoded; then nothing is
        // cached or uploaded and only a toast appears.
        if (bitmap != null){
            Activity activity = getActivity();
            imageViewUserFoto.setImageBitmap(bitmap);
            user.setBitmapImage(bitmap);
            int rotation		 			= activity.getWindowManager().getDefaultDisplay().getRotation();
            // Only the view is rotated; the cached bitmap and the uploaded file stay as decoded. A
            // display at ROTATION_270, for example, turns the view 180 degrees.
            imageViewUserFoto.setRotation(ORIENTATIONS.get(rotation));
            newAvatarTask = new UserNewAvatarTask();
            newAvatarTask.execute((Void) null);

        }else {
            Toast.makeText(view.getContext(), "Erro na imagem!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to delete the user tied to the picked account, then removes that account
     * from AccountManager on success.
     */
    public class UserDeleteTask extends AsyncTask<Account, Void, Intent> {

        @Override
        protected Intent doInBackground(Account... params) {
            // The account picked in the dialog, carried through the Intent into onPostExecute.
            Account account = params[0];
            // peekAuthToken returns only a cached token and does not prompt; without one, null is
            // sent as the token.
            String resp = AuthPreferences.serverAuthenticate.sendPostUserDelete(mAccountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE));
            Intent intent       = new Intent();
            // A null or empty reply leaves the Intent without extras, so onPostExecute reads a
            // null resp and shows the failure toast.
            if (resp != null && !resp.isEmpty() ) {
                intent.putExtra("resp", resp);
                intent.putExtra("account", account);

            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent data) {
            deleteTask = null;
            String resp        = data.getStringExtra("resp") ;
            // Null when absent, but it is only used when resp is OK, which means the extra was set.
            Account account = data.getParcelableExtra("account");
            if ("OK".equals(resp)) {
                // Null callback and handler: the removal runs without this code waiting for or
                // checking its result.
                mAccountManager.removeAccount(account, null, null);
                // Goes back to login only when the removed account is the one signed in and this
                // screen is still shown; removing another account keeps this screen open.
                if (getActivity() != null && user.getAccountName().equalsIgnoreCase(account.name)) {
                    ((MainActivity) getActivity()).replaceLoginFragment();
                }
            }else if (getActivity() != null){
                new CustomToast().Show_Toast(getActivity(),view,
                        "Não foi possível a deleção!.");
            }

        }

        @Override
        protected void onCancelled() {
            deleteTask = null;

        }
    }

    public class UserNewAvatarTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // Uploads the file at the avatar path using the user's session token.
            String resp = AuthPreferences.serverAuthenticate.sendPostUserAvatar(user.getToken(), user.getAvatarPath());
            Intent intent       = new Intent();
            intent.putExtra("resp", resp);
            return intent;
        }

        @Override
        protected void onPostExecute(Intent data) {
            newAvatarTask = null;
            String resp = data.getStringExtra("resp") ;
            // Success is silent; a failure toast is shown only while the fragment is still
            // attached to an activity.
            if (!"OK".equals(resp) && getActivity() != null) {
                new CustomToast().Show_Toast(getActivity(),view,
                        "Não foi possivel enviar a foto.");
            }
        }

        @Override
        protected void onCancelled() {
            newAvatarTask = null;
        }
    }

    /**
     * Fetches the avatar for a user who has a URL but no cached bitmap.
     */
    public class UserAvatarTask extends AsyncTask<Void, Void, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            // The whole User is passed in, and on "OK" the image is read back from
            // user.getBitmapImage(), so the download reaches this view only through that object.
            String resp = AuthPreferences.serverAuthenticate.getUserAvatar(user);
            Intent intent       = new Intent();
            intent.putExtra("resp", resp);
            return intent;
        }

        @Override
        protected void onPostExecute(Intent data) {
            mAvatarTask = null;
            String resp = data.getStringExtra("resp") ;
            if ("OK".equals(resp)) {
                Bitmap bitmap = user.getBitmapImage();
                // An "OK" reply with no bitmap on the user leaves the image view unchanged and
                // shows no toast.
                if (bitmap !=null) {
                    imageViewUserFoto.setImageBitmap(bitmap);
                }
            }else if (getActivity() != null){
                new CustomToast().Show_Toast(getActivity(),view,
                        "Não foi possivel obter a foto.");
            }
        }

        @Override
        protected void onCancelled() {
            mAvatarTask = null;
        }
    }
}
