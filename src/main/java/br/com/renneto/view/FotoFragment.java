/*
 * Lets the user take a photo with the camera app, shows it and, on save, writes it as a JPEG temp
 * file under the app's files directory. When the fotoRelato argument is true, the path goes to the
 * report's photo slot given by "numero", and that number becomes the outcome. Otherwise the path
 * becomes the shared user's avatar, and the parent PerfilFragment is told to refresh. The outcome
 * starts at -1, and onDetach reports it to the activity through botaoEscolhido.
 */
package br.com.renneto.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import br.com.renneto.R;
import br.com.renneto.model.MyApplication;
import br.com.renneto.model.Relato;
import br.com.renneto.model.User;
import br.com.renneto.presenter.ActivityCommunicator;
import br.com.renneto.presenter.OnBackPressed;

/**
 * Takes a picture through the camera app and keeps it in a file of the app's: photo "numero" of
 * the report (fotoRelato true), or the profile photo. On detach the activity receives the photo's
 * number if it was saved for the report, or -1 otherwise.
 */
public class FotoFragment extends Fragment implements OnBackPressed {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private View view;
    private ImageView imageViewFoto;
    private Button buttonSalvarFoto;
    private Bitmap foto;
    private Relato relato;
    /**
     * The photo slot from the arguments; getInt gives 0 when the argument is absent.
     */
    private int numero;
    private boolean fotoRelato;
    private User user;
    private ActivityCommunicator activityCommunicator;
    private int retornoPopBackStack = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_foto, container, false);
        relato = getArguments().getParcelable("relato");
        numero = getArguments().getInt("numero");
        fotoRelato = getArguments().getBoolean("fotoRelato");
        user = ((MyApplication) getActivity().getApplication()).getCurrentUser();

        imageViewFoto = view.findViewById(R.id.imageViewFoto);
        buttonSalvarFoto = view.findViewById(R.id.buttonSalvarFoto);
        buttonSalvarFoto.setEnabled(false);
        view.findViewById(R.id.imageButtonCapturarFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }
        });
        buttonSalvarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvarFoto();
            }
        });
        view.findViewById(R.id.imageButtonBackFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retornoPopBackStack = -1;
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            // With no output file requested, the camera app returns only a small preview bitmap in
            // the "data" extra, and that bitmap is what gets saved. The save button is enabled
            // only when the bitmap is present.
            foto = (Bitmap) data.getExtras().get("data");
            imageViewFoto.setImageBitmap(foto);
            buttonSalvarFoto.setEnabled(foto != null);
        }
    }

    private void salvarFoto() {
        String path;
        try {
            // numero 3 gives a file such as Foto3_1234.jpg, written at JPEG quality 90 of 100.
            File file = File.createTempFile("Foto" + numero + "_", ".jpg", view.getContext().getFilesDir());
            FileOutputStream out = new FileOutputStream(file);
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            path = file.getAbsolutePath();
        } catch (IOException e) {
            // On failure nothing is stored and the screen stays open.
            new CustomToast().Show_Toast(getActivity(), view, "Não foi possível salvar a foto.");
            return;
        }
        if (fotoRelato) {
            // A number outside 1 to 4 stores no path but still becomes the outcome.
            switch (numero) {
                case 1:
                    relato.setFoto1FilePath(path);
                    break;
                case 2:
                    relato.setFoto2FilePath(path);
                    break;
                case 3:
                    relato.setFoto3FilePath(path);
                    break;
                case 4:
                    relato.setFoto4FilePath(path);
                    break;
            }
            // Set before popping so that onDetach reports this number.
            retornoPopBackStack = numero;
        } else {
            // This branch requires the screen to be a child of PerfilFragment, since the parent is
            // cast to it. The outcome stays -1.
            user.setAvatarPath(path);
            ((PerfilFragment) getParentFragment()).setFotoPerfil();
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // Leaves with the outcome as it stands, -1 unless a save already ran.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ActivityCommunicator; otherwise attaching fails.
            activityCommunicator = (ActivityCommunicator) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException("Erro interface ConnectionTestFragment-MainActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityCommunicator.botaoEscolhido(retornoPopBackStack);
    }
}
