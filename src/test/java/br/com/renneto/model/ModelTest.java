/*
 * Checks SettingsMain over a private SharedPreferences file, and checks that a Relato keeps its
 * fields when written to a Parcel and read back.
 */
package br.com.renneto.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings, and a report as a Parcelable. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void settingsKeepValuesUntilCleaned() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        SettingsMain settings = new SettingsMain(preferences);
        // Before anything is set, getTermos answers a built-in text. cleanPreferences brings that
        // text back while the name returns to empty.
        String termos = settings.getTermos();
        assertTrue(termos.startsWith("O presente Termo"));
        settings.setNome("Ana");
        settings.setTermos("aceitos");
        assertEquals("Ana", settings.getNome());
        assertEquals("aceitos", settings.getTermos());
        // The password itself is never kept.
        settings.setSenha("segredo1");
        // setSenha stores something non-empty, yet the raw password appears in no stored
        // preference value.
        assertFalse(settings.getSenha().isEmpty());
        assertFalse(preferences.getAll().toString().contains("segredo1"));
        settings.cleanPreferences();
        assertEquals("", settings.getNome());
        assertEquals(termos, settings.getTermos());
    }

    private static Relato roundTrip(Relato relato) {
        Parcel parcel = Parcel.obtain();
        relato.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it must go back to 0 before CREATOR
        // reads, or the read would start past the data.
        parcel.setDataPosition(0);
        Relato copy = (Relato) Relato.CREATOR.createFromParcel(parcel);
        // recycle returns the Parcel to the platform pool; the copy has already read everything it
        // needs.
        parcel.recycle();
        return copy;
    }

    @Test
    public void aReportCrossesAParcelWhole() {
        Relato relato = new Relato();
        relato.setId(7L);
        relato.setTitulo("Buraco");
        relato.setDescricao("Na esquina");
        relato.setLat(-23.5);
        relato.setLng(-46.6);
        relato.setFoto2FilePath("/f2.jpg");
        relato.setVideoURL("http://v");
        relato.setAudioByte(new byte[]{1, 2, 3});
        Relato copy = roundTrip(relato);
        assertEquals(Long.valueOf(7), copy.getId());
        assertEquals("Buraco", copy.getTitulo());
        assertEquals("Na esquina", copy.getDescricao());
        // A delta of 0 requires the double to come back exactly.
        assertEquals(-46.6, copy.getLng(), 0);
        assertEquals("/f2.jpg", copy.getFoto2FilePath());
        assertEquals("http://v", copy.getVideoURL());
        assertArrayEquals(new byte[]{1, 2, 3}, copy.getAudioByte());
        // Byte arrays that were never set come back as null, not as empty arrays.
        assertNull(copy.getFoto1Byte());

        // A Relato whose id was never set reads back an id of -1.
        assertEquals(Long.valueOf(-1), roundTrip(new Relato()).getId());
    }
}
