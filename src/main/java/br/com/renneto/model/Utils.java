/*
 * Holds shared string constants: an e-mail pattern and a set of fragment tag names whose values
 * spell their own constant names.
 */
package br.com.renneto.model;

public class Utils {

    static public final  String regEx = "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b";

    public static final String Camera_Fragment = "Camera_Fragment";
    public static final String Picture_Fragment = "Picture_Fragment";
    public static final String SignUp_Fragment = "SignUp_Fragment";
    public static final String Login_Fragment = "Login_Fragment";
    public static final String ForgotPassword_Fragment = "ForgotPassword_Fragment";
    public static final String Termos_Fragment = "Termos_Fragment";
    public static final String Foto_Fragment = "Foto_Fragment";
    public static final String Audio_Fragment = "Audio_Fragment";
    public static final String Video_Fragment = "Video_Fragment";
    public static final String Perfil_Fragment = "Perfil_Fragment";
    public static final String Relatar_Fragment = "Relatar_Fragment";
    public static final String Mapa_Fragment = "Mapa_Fragment";
    public static final String Enviados_Fragment = "Enviados_Fragment";
    public static final String Alterar_Fragment = "Alterar_Fragment";

}
