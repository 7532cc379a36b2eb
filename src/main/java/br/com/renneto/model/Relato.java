/*
 * Holds one report: title, description, time, a numeric id, coordinates, up to four photos, and an
 * audio and a video file. Each kind of media can be kept as a bitmap or raw bytes, a local path or
 * a URL. It implements Parcelable so a whole report can travel inside an Intent or Bundle. For
 * that, writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * and the platform calls CREATOR to rebuild the object. RelatoDB persists only its time, title, id
 * and coordinates.
 */
package br.com.renneto.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Relato implements Parcelable {

    private String titulo;
    private String descricao;
    private String time;
    private String audioFileName;
    private String videoFileName;
    /**
     * Boxed so it can be null before the report is saved; RelatoDB.addSentRelato fills it with the
     * new row id.
     */
    private Long id;
    /**
     * Plain doubles, so a new instance starts at 0 and 0, the same values clear() sets.
     */
    private double lat;
    private double lng;
    /**
     * Decoded photos in slots 1 to 4; each slot also has byte, file-path and URL fields, which are
     * set independently, and nothing here keeps them in sync.
     */
    private Bitmap foto1;
    private Bitmap foto2;
    private Bitmap foto3;
    private Bitmap foto4;
    private byte[] foto1Byte;
    private byte[] foto2Byte;
    private byte[] foto3Byte;
    private byte[] foto4Byte;
    private byte[] videoByte;
    private byte[] audioByte;
    private String foto1FilePath;
    private String foto2FilePath;
    private String foto3FilePath;
    private String foto4FilePath;
    private String foto1URL;
    private String foto2URL;
    private String foto3URL;
    private String foto4URL;
    private String videoURL;
    private String audioURL;

    public Relato() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only makes every later read take the wrong data.
     */
    public Relato(Parcel in) {
        titulo = in.readString();
        descricao = in.readString();
        time = in.readString();
        audioFileName = in.readString();
        videoFileName = in.readString();
        // Never yields null: an id that was null when written comes back as -1L, the same value
        // clear() sets.
        id = in.readLong();
        lat = in.readDouble();
        lng = in.readDouble();
        foto1FilePath = in.readString();
        foto2FilePath = in.readString();
        foto3FilePath = in.readString();
        foto4FilePath = in.readString();
        foto1URL = in.readString();
        foto2URL = in.readString();
        foto3URL = in.readString();
        foto4URL = in.readString();
        videoURL = in.readString();
        audioURL = in.readString();
        // Bitmaps are Parcelable themselves, and a null written by writeParcelable reads back as
        // null.
        foto1 = in.readParcelable(getClass().getClassLoader());
        foto2 = in.readParcelable(getClass().getClassLoader());
        foto3 = in.readParcelable(getClass().getClassLoader());
        foto4 = in.readParcelable(getClass().getClassLoader());
        // createByteArray returns null for an array written as null, so absent media stay absent
        // after the round trip.
        foto1Byte = in.createByteArray();
        foto2Byte = in.createByteArray();
        foto3Byte = in.createByteArray();
        foto4Byte = in.createByteArray();
        videoByte = in.createByteArray();
        audioByte = in.createByteArray();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(titulo);
        parcel.writeString(descricao);
        parcel.writeString(time);
        parcel.writeString(audioFileName);
        parcel.writeString(videoFileName);
        // The reader always expects a long here, so a missing id is written as -1
        if (id != null) {
            parcel.writeLong(id);
        } else {
            parcel.writeLong(-1L);
        }
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        parcel.writeString(foto1FilePath);
        parcel.writeString(foto2FilePath);
        parcel.writeString(foto3FilePath);
        parcel.writeString(foto4FilePath);
        parcel.writeString(foto1URL);
        parcel.writeString(foto2URL);
        parcel.writeString(foto3URL);
        parcel.writeString(foto4URL);
        parcel.writeString(videoURL);
        parcel.writeString(audioURL);
        // The full photo, video and audio bytes are copied into the parcel, so its size grows with
        // them, and Android limits how much data a single Binder transaction may carry.
        parcel.writeParcelable(foto1, flags);
        parcel.writeParcelable(foto2, flags);
        parcel.writeParcelable(foto3, flags);
        parcel.writeParcelable(foto4, flags);
        parcel.writeByteArray(foto1Byte);
        parcel.writeByteArray(foto2Byte);
        parcel.writeByteArray(foto3Byte);
        parcel.writeByteArray(foto4Byte);
        parcel.writeByteArray(videoByte);
        parcel.writeByteArray(audioByte);
    }


    /**
     * The platform calls this to rebuild a Relato from a parcel through the Parcel constructor;
     * newArray supplies typed arrays for parcelled lists.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Relato createFromParcel(Parcel in) {
            return new Relato(in);
        }

        public Relato[] newArray(int size) {
            return new Relato[size];
        }
    };

    public void setFoto1Bitmap(Bitmap foto1) {
        this.foto1 = foto1;
    }

    public void setFoto2Bitmap(Bitmap foto2) {
        this.foto2 = foto2;
    }

    public void setFoto3Bitmap(Bitmap foto3) {
        this.foto3 = foto3;
    }

    public void setFoto4Bitmap(Bitmap foto4) {
        this.foto4 = foto4;
    }

    public void setFoto1Byte(byte[] foto1Byte) {
        this.foto1Byte = foto1Byte;
    }

    public void setFoto2Byte(byte[] foto2Byte) {
        this.foto2Byte = foto2Byte;
    }

    public void setFoto3Byte(byte[] foto3Byte) {
        this.foto3Byte = foto3Byte;
    }

    public void setFoto4Byte(byte[] foto4Byte) {
        this.foto4Byte = foto4Byte;
    }

    public void setAudioByte(byte[] audioByte) {
        this.audioByte = audioByte;
    }

    public void setVideoByte(byte[] videoByte) {
        this.videoByte = videoByte;
    }

    public Bitmap getFoto1Bitmap() {
        return foto1;
    }

    public Bitmap getFoto2Bitmap() {
        return foto2;
    }

    public Bitmap getFoto3Bitmap() {
        return foto3;
    }

    public Bitmap getFoto4Bitmap() {
        return foto4;
    }

    public byte[] getFoto1Byte() {
        return foto1Byte;
    }

    public byte[] getFoto2Byte() {
        return foto2Byte;
    }

    public byte[] getFoto3Byte() {
        return foto3Byte;
    }

    public byte[] getFoto4Byte() {
        return foto4Byte;
    }

    public byte[] getAudioByte() {
        return audioByte;
    }

    public byte[] getVideoByte() {
        return videoByte;
    }

    public void setAudioFileName(String audioFileName) {
        this.audioFileName = audioFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    public void setFoto1FilePath(String foto1FilePath) {
        this.foto1FilePath = foto1FilePath;
    }

    public void setFoto2FilePath(String foto2FilePath) {
        this.foto2FilePath = foto2FilePath;
    }

    public void setFoto3FilePath(String foto3FilePath) {
        this.foto3FilePath = foto3FilePath;
    }

    public void setFoto4FilePath(String foto4FilePath) {
        this.foto4FilePath = foto4FilePath;
    }

    /**
     * Returns the value stored by setAudioFileName; getVideoFilePath likewise returns
     * videoFileName.
     */
    public String getAudioFilePath() {
        return audioFileName;
    }

    public String getVideoFilePath() {
        return videoFileName;
    }

    public String getFoto1FilePath() {
        return foto1FilePath;
    }

    public String getFoto2FilePath() {
        return foto2FilePath;
    }

    public String getFoto3FilePath() {
        return foto3FilePath;
    }

    public String getFoto4FilePath() {
        return foto4FilePath;
    }

    /**
     * The title, which RelatoDB saves in its text column.
     */
    public void setTitulo(String texto) {
        this.titulo = texto;
    }

    public void setDescricao(String texto) {
        this.descricao = texto;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public Long getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * Resets the text fields to empty strings, id to -1 and both coordinates to 0; photos, byte
     * arrays, file paths and URLs keep their current values.
     */
    public void clear() {
        this.videoFileName = "";
        this.audioFileName = "";
        this.time = "";
        this.descricao = "";
        this.titulo = "";
        // -1 matches what the parcel reader gives for a missing id.
        this.id = -1L;
        this.lng = 0;
        this.lat = 0;
    }

    /**
     * The URL setters only store the string; nothing is checked or downloaded here.
     */
    public void setFoto1URL(String foto1URL) {
        this.foto1URL = foto1URL;
    }

    public void setFoto2URL(String foto2URL) {
        this.foto2URL = foto2URL;
    }

    public void setFoto3URL(String foto3URL) {
        this.foto3URL = foto3URL;
    }

    public void setFoto4URL(String foto4URL) {
        this.foto4URL = foto4URL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public void setAudioURL(String audioURL) {
        this.audioURL = audioURL;
    }

    public String getFoto1URL() {
        return foto1URL;
    }

    public String getFoto2URL() {
        return foto2URL;
    }

    public String getFoto3URL() {
        return foto3URL;
    }

    public String getFoto4URL() {
        return foto4URL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getAudioURL() {
        return audioURL;
    }
}
