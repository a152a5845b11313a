/*
 * Keeps the parent app's settings in one private SharedPreferences file named "interface", through
 * typed getter and setter pairs. Some values are global; others are per child, stored under a
 * fixed lowercase prefix with hijoId appended. Callers get the single shared object from
 * getInstance, which sets the static Context and opens the file before returning, so every
 * accessor reads and writes that same file. Each getter supplies its own default when the key is
 * absent. Category and planner lists are stored as strings made by HexSerializer: the save methods
 * write only when the text changes, and the load methods fall back to empty lists. updateAdapter
 * passes call data on to a static DataCallsCallback when one is present.
 */
package com.pelrelio.parent;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrelio.parent.adapters.DataCallsCallback;
import com.pelrelio.parent.calls.DataCall;
import com.pelrelio.parent.help.HexSerializer;
import com.pelrelio.sync.SettingsCategory;

import java.util.ArrayList;

/**
 * Every setter commits with apply(), which updates the in-memory map at once and writes to disk in
 * the background. A get right after a set therefore sees the new value, but a process that ends
 * straight afterwards can lose the write. Key strings are stored data: changing one leaves values
 * saved under the old string unread, and the getter then returns its default.
 */
public class AppSettings {

    /**
     * Created lazily by the first getInstance call and then reused for the life of the process, so
     * all callers share one object and one prefs handle.
     */
    private static AppSettings instance;
    /**
     * Static and replaced on every getInstance or initialize call, so getContext returns whichever
     * Context was passed most recently, for every holder of the instance.
     */
    private static Context context;
    /**
     * Target of updateAdapter; while it is null, call lists passed to updateAdapter are dropped
     * without being stored.
     */
    private static DataCallsCallback adapter;



    /**
     * Assigned in initialize, which getInstance always calls before returning, so every accessor
     * on an instance obtained that way works on an opened file.
     */
    private SharedPreferences prefs;


    /**
     * Private so that getInstance is the only way to obtain an instance, which ensures that
     * initialize has run before any accessor is used.
     */
    private AppSettings(){}


    /**
     * Builds the instance only on the first call, but runs initialize on every call, even when the
     * instance already exists. Each call therefore swaps the static Context and re-fetches the
     * preferences. A null Context makes initialize throw a NullPointerException at
     * getSharedPreferences, after the instance has already been stored.
     */
    public static AppSettings getInstance(Context mContext) {
        if (instance == null) instance = new AppSettings();
        instance.initialize(mContext);
        return instance;
    }


    /**
     * Public, so a holder of the instance can also switch the Context directly; because the field
     * is static, the switch affects every other holder too.
     */
    public void initialize(Context c) {
        context = c;
        // Android returns the same SharedPreferences object for the same file name within a
        // process, so reopening it on each getInstance keeps values already applied.
        prefs = getContext().getSharedPreferences("interface", Context.MODE_PRIVATE);
    }

    /**
     * Returns the static field, not per-instance state, so the result reflects the most recent
     * initialize call from anywhere in the process.
     */
    public Context getContext() {
        return context;
    }



    /**
     * The key is "showhelp" followed by the decimal helpId; for example, helpId 3 gives
     * "showhelp3". Any exception from the write is swallowed, so a failed call leaves the old
     * value in place and reports nothing.
     */
    public void setShowHelp(int helpId, boolean show) {
        try {
            prefs.edit().putBoolean("showhelp" + helpId, show).apply();
        } catch (Exception e) {}
    }
    /**
     * An id that was never set reads as true, so help stays visible until setShowHelp(id, false)
     * is called. If the read throws, for example because the key holds a non-boolean value, the
     * result is false instead of the default.
     */
    public boolean getShowHelp(int helpId) {
        try {
            return prefs.getBoolean("showhelp" + helpId, true);
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Per-child keys join the prefix and hijoId with no separator; for example, hijoId "a1" gives
     * "hijonombrea1". A null hijoId is appended as the text "null", so every call with a null id
     * shares one key. An unsaved name reads as the empty string.
     */
    public String getHijoNombre(String hijoId) {
        return prefs.getString("hijonombre" + hijoId, "");
    }
    public void setHijoNombre(String hijoId, String nuevoDato) {
        prefs.edit().putString("hijonombre" + hijoId, nuevoDato).apply();
    }


    public String getHijoNotif(String hijoId) {
        return prefs.getString("hijonotif" + hijoId, "");
    }
    public void setHijoNotif(String hijoId, String nuevoDato) {
        prefs.edit().putString("hijonotif" + hijoId, nuevoDato).apply();
    }


    /**
     * The "hijouid" key for id "reverse"+X is the same string as the "hijouidreverse" key for id
     * X. The two stay apart only while no hijoId starts with "reverse".
     */
    public String getHijoUid(String hijoId) {
        return prefs.getString("hijouid" + hijoId, "");
    }
    public void setHijoUid(String hijoId, String nuevoDato) {
        prefs.edit().putString("hijouid" + hijoId, nuevoDato).apply();
    }


    public String getHijoUidReverse(String hijoId) {
        return prefs.getString("hijouidreverse" + hijoId, "");
    }
    public void setHijoUidReverse(String hijoId, String nuevoDato) {
        prefs.edit().putString("hijouidreverse" + hijoId, nuevoDato).apply();
    }


    /**
     * Stored as a long, unlike the other per-child numbers here, which are ints. Reading this key
     * with getInt, or any int key with getLong, throws ClassCastException, so getter and setter
     * types must match. It reads 0 until a value is saved.
     */
    public long getHijoNotifUltima(String hijoId) {
        return prefs.getLong("hijonotifultima" + hijoId, 0);
    }
    public void setHijoNotifUltima(String hijoId, long nuevoDato) {
        prefs.edit().putLong("hijonotifultima" + hijoId, nuevoDato).apply();
    }




    /**
     * Global: no hijoId is appended, so one value serves every child handled by this file.
     */
    public String getPadreNombre() {
        return prefs.getString("padrenombre", "");
    }
    public void setPadreNombre(String nuevoDato) {
        prefs.edit().putString("padrenombre", nuevoDato).apply();
    }



    public String getAvatarPadre() {
        return prefs.getString("avatarpadre", "");
    }
    public void setAvatarPadre(String nuevoDato) {
        prefs.edit().putString("avatarpadre", nuevoDato).apply();
    }


    public String getAvatarHijo() {
        return prefs.getString("avatarhijo", "");
    }
    public void setAvatarHijo(String nuevoDato) {
        prefs.edit().putString("avatarhijo", nuevoDato).apply();
    }



    /**
     * Reads "0000" while no PIN is saved, including after clearAll has emptied the file, so
     * checkPin("0000") succeeds on a fresh or cleared install.
     */
    public String getPin() {
        return prefs.getString("pin", "0000");
    }
    public void setPin(String nuevoDato) {
        prefs.edit().putString("pin", nuevoDato).apply();
    }
    /**
     * Only the entered value is trimmed, not the stored one. An input of " 1234 " matches a saved
     * "1234", but a saved PIN with leading or trailing spaces can never match. A null argument
     * throws a NullPointerException at trim.
     */
    public boolean checkPin(String dato) {
        dato = dato.trim();
        return getPin().equals(dato);
    }



    public String getSNumberHijo() {
        return prefs.getString("snumberhijo", "x00000000000000000000000000000001");
    }
    public void setSNumberHijo(String nuevoDato) {
        prefs.edit().putString("snumberhijo", nuevoDato).apply();
    }



    /**
     * The "tlfno" key for id "emergencias"+X equals this key for id X, the same prefix overlap
     * that "tlfnoparentnew" has with "tlfno".
     */
    public String getTlfnoEmergencias(String hijoId) {
        return prefs.getString("tlfnoemergencias" + hijoId, "");
    }
    public void setTlfnoEmergencias(String hijoId, String nuevoDato) {
        prefs.edit().putString("tlfnoemergencias" + hijoId, nuevoDato).apply();
    }



    public int getLlamadasBlancasEnt() {
        return prefs.getInt("llamadasblancasent", 8);
    }



    /**
     * Global, not per child: one radius value read here is shared by all hijoIds.
     */
    public int getMetrosRadio() {
        return prefs.getInt("metrosradio", 50);
    }
    public void setMetrosRadio(int nuevoDato) {
        prefs.edit().putInt("metrosradio", nuevoDato).apply();
    }


    /**
     * Writes "ratiometros", a different key from the "metrosradio" read by getMetrosRadio, so a
     * value set here does not change what getMetrosRadio returns.
     */
    public void setRatioMetros(int nuevoDato) {
        prefs.edit().putInt("ratiometros", nuevoDato).apply();
    }


    public int getIniciogestZonas() {
        return prefs.getInt("iniciogestzonas", 8);
    }
    public void setIniciogestZonas(int nuevoDato) {
        prefs.edit().putInt("iniciogestzonas", nuevoDato).apply();
    }


    /**
     * Kept under its own key, separate from "iniciogestzonas"; setting one leaves the other at its
     * default of 8.
     */
    public int getIniciogestZonasList() {
        return prefs.getInt("iniciogestzonaslist", 8);
    }
    public void setIniciogestZonasList(int nuevoDato) {
        prefs.edit().putInt("iniciogestzonaslist", nuevoDato).apply();
    }





    public int getInicioEstudioApps() {
        return prefs.getInt("inicioestudioapps", 8);
    }
    public void setInicioEstudioApps(int nuevoDato) {
        prefs.edit().putInt("inicioestudioapps", nuevoDato).apply();
    }



    public int getIniciojuegosApps() {
        return prefs.getInt("iniciojuegosapps", 8);
    }
    public void setIniciojuegosApps(int nuevoDato) {
        prefs.edit().putInt("iniciojuegosapps", nuevoDato).apply();
    }


    public void setInicioReproductorApps(int nuevoDato) {
        prefs.edit().putInt("inicioreproductorapps", nuevoDato).apply();
    }


    public void setInicioTodasApps(int nuevoDato) {
        prefs.edit().putInt("iniciotodasapps", nuevoDato).apply();
    }




    /**
     * Per-child int that reads 1 until set for that hijoId, so each new child starts from the same
     * value.
     */
    public int getSinInternet(String hijoId) {
        return prefs.getInt("sininternet" + hijoId, 1);
    }
    public void setSinInternet(String hijoId, int nuevoDato) {
        prefs.edit().putInt("sininternet" + hijoId, nuevoDato).apply();
    }




    public int getAjustes(String hijoId) {
        return prefs.getInt("ajustes" + hijoId, 1);
    }
    public void setAjustes(String hijoId, int nuevoDato) {
        prefs.edit().putInt("ajustes" + hijoId, nuevoDato).apply();
    }



    public int getLlamadasCheckServer() {
        return prefs.getInt("llamadascheckserver", 7);
    }
    public void setLlamadasCheckServer(int nuevoDato) {
        prefs.edit().putInt("llamadascheckserver", nuevoDato).apply();
    }


    public int getConfigCheckServer() {
        return prefs.getInt("configcheckserver", 7);
    }



    public int getModoSusoCheck() {
        return prefs.getInt("modosusocheck", 7);
    }


    public int getBrujulaCheck() {
        return prefs.getInt("brujulacheck", 7);
    }


    /**
     * Defaults to 0 and is kept per child, unlike the global *Check getters around it, which
     * default to 7 and take no hijoId.
     */
    public int getGeoCheck(String hijoId) {
        return prefs.getInt("geocheck" + hijoId, 0);
    }
    public void setGeoCheck(String hijoId, int nuevoDato) {

        prefs.edit().putInt("geocheck" + hijoId, nuevoDato).apply();
    }


    /**
     * The value is one opaque string; this class never parses it, so the format is whatever the
     * callers that build and read it agree on. An unset key reads as the empty string.
     */
    public String getGeoArray(String hijoId) {
        return prefs.getString("geoarray" + hijoId, "");
    }
    public void setGeoArray(String hijoId, String nuevoDato) {
        prefs.edit().putString("geoarray" + hijoId, nuevoDato).apply();
    }


    public int getZonasSegurasCheck() {
        return prefs.getInt("zonassegurascheck", 7);
    }
    public void setZonasSegurasCheck(int nuevoDato) {
        prefs.edit().putInt("zonassegurascheck", nuevoDato).apply();
    }


    public int getGestSitiosCheck() {
        return prefs.getInt("gestsitioscheck", 7);
    }



    public int getAjustesAvanCheck() {
        return prefs.getInt("ajustesavancheck", 7);
    }



    /**
     * Per-child int that reads 1 when unset; like every int getter here, it throws if the key was
     * written with another type.
     */
    public int getAlmaExt(String hijoId) {
        return prefs.getInt("almaext" + hijoId, 1);
    }
    public void setAlmaExt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("almaext" + hijoId, nuevoDato).apply();
    }




    public int getBrilloEstado(String hijoId) {
        return prefs.getInt("brilloestado" + hijoId, 0);
    }
    public void setBrilloEstado(String hijoId, int nuevoDato) {
        prefs.edit().putInt("brilloestado" + hijoId, nuevoDato).apply();
    }

    /**
     * This key is a prefix of the "brilloestado" and "brillovalor" keys, so the three stay
     * distinct only while no hijoId begins with "estado" or "valor". Unset, it reads -1, while
     * getBrilloValor falls back to 127 and getBrilloEstado to 0.
     */
    public int getBrillo(String hijoId) {
        return prefs.getInt("brillo" + hijoId, -1);
    }
    public void setBrillo(String hijoId, int nuevoDato) {
        prefs.edit().putInt("brillo" + hijoId, nuevoDato).apply();
    }

    public int getBrilloValor(String hijoId) {
        return prefs.getInt("brillovalor" + hijoId, 127);
    }
    public void setBrilloValor(String hijoId, int nuevoDato) {
        prefs.edit().putInt("brillovalor" + hijoId, nuevoDato).apply();
    }




    public int getActiModoAvion(String hijoId) {
        return prefs.getInt("actimodoavion" + hijoId, 0);
    }
    public void setActiModoAvion(String hijoId, int nuevoDato) {
        prefs.edit().putInt("actimodoavion" + hijoId, nuevoDato).apply();
    }



    /**
     * "volumensave" and "volumen" share a prefix. With no separator, the "volumen" key for id
     * "save"+X is the same string as this key for id X. Defaults differ: 50 here, -1 for
     * getVolumen.
     */
    public int getVolumenSave(String hijoId) {
        return prefs.getInt("volumensave" + hijoId, 50);
    }
    public void setVolumenSave(String hijoId, int nuevoDato) {
        prefs.edit().putInt("volumensave" + hijoId, nuevoDato).apply();
    }


    public int getVolumen(String hijoId) {
        return prefs.getInt("volumen" + hijoId, -1);
    }
    public void setVolumen(String hijoId, int nuevoDato) {
        prefs.edit().putInt("volumen" + hijoId, nuevoDato).apply();
    }



    /**
     * All the Modo* getters for categories default to 1 per child, so a child with no saved value
     * reads the same across every category.
     */
    public int getModoTodo(String hijoId) {
        return prefs.getInt("modotodo" + hijoId, 1);
    }
    public void setModoTodo(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modotodo" + hijoId, nuevoDato).apply();
    }


    /**
     * Holds one string per child that this class stores and returns unchanged, never splitting or
     * validating it.
     */
    public String getArrayTodoHist(String hijoId) {
        return prefs.getString("arraytodohist" + hijoId, "");
        }

    public void setArrayTodoHist(String hijoId, String nuevoDato) {
        prefs.edit().putString("arraytodohist" + hijoId, nuevoDato).apply();
    }



    public int getModoCam(String hijoId) {
        return prefs.getInt("modocam" + hijoId, 1);
    }
    public void setModoCam(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modocam" + hijoId, nuevoDato).apply();
    }


    public int getModoNav(String hijoId) {
        return prefs.getInt("modonav" + hijoId, 1);
    }
    public void setModoNav(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modonav" + hijoId, nuevoDato).apply();
    }



    public int getModoMultim(String hijoId) {
        return prefs.getInt("modomultim" + hijoId, 1);
    }
    public void setModoMultim(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modomultim" + hijoId, nuevoDato).apply();
    }



    public int getModoJuego(String hijoId) {
        return prefs.getInt("modojuego" + hijoId, 1);
    }
    public void setModoJuego(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modojuego" + hijoId, nuevoDato).apply();
    }



    public int getModoEbook(String hijoId) {
        return prefs.getInt("modoebook" + hijoId, 1);
    }
    public void setModoEbook(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modoebook" + hijoId, nuevoDato).apply();
    }



    /**
     * The stored key is spelled "modorecentylyinstalled". Changing the spelling would leave values
     * saved under it unread, and the getter would return the default 1.
     */
    public int getModoRecentlyInstalled(String hijoId) {
        return prefs.getInt("modorecentylyinstalled" + hijoId, 1);
    }
    public void setModoRecentlyInstalled(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modorecentylyinstalled" + hijoId, nuevoDato).apply();
    }



    public int getModoNoche(String hijoId) {
        return prefs.getInt("modonoche" + hijoId, 1);
    }
    public void setModoNoche(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modonoche" + hijoId, nuevoDato).apply();
    }


    public int getModoSocial(String hijoId) {
        return prefs.getInt("modosocial" + hijoId, 1);
    }
    public void setModoSocial(String hijoId, int nuevoDato) {
        prefs.edit().putInt("modosocial" + hijoId, nuevoDato).apply();
    }

    /**
     * Global list string shared by every child; its per-list counterpart below uses the
     * "arraygestzonaslist" key, which begins with this one.
     */
    public String getArrayGestZonas() {
        return prefs.getString("arraygestzonas", "");
    }
    public void setArrayGestZonas(String nuevoDato) {
        prefs.edit().putString("arraygestzonas", nuevoDato).apply();
    }


    public String getArrayGestZonasList() {
        return prefs.getString("arraygestzonaslist", "");
    }
    public void setArrayGestZonasList(String nuevoDato) {
        prefs.edit().putString("arraygestzonaslist", nuevoDato).apply();
    }


    /**
     * Pairs with setDiffHorano despite the different capitalisation: both use the "diffhorano"
     * key. The default is "@@" rather than the empty string the other string getters use.
     */
    public String getDiffHoraNo(String hijoId) {
        return prefs.getString("diffhorano" + hijoId, "@@");
    }
    public void setDiffHorano(String hijoId, String nuevoDato) {
        prefs.edit().putString("diffhorano" + hijoId, nuevoDato).apply();
    }


    public String getArrayTodasApps(String hijoId) {
        return prefs.getString("arraytodasapps" + hijoId, "");
    }
    public void setArrayTodasApps(String hijoId, String nuevoDato) {
        prefs.edit().putString("arraytodasapps" + hijoId, nuevoDato).apply();
    }


    public String getArrayCategories(String hijoId) {
        return prefs.getString("arraycategories" + hijoId, "");
    }
    public void setArrayCategories(String hijoId, String nuevoDato) {
        prefs.edit().putString("arraycategories" + hijoId, nuevoDato).apply();
    }


    public String getArrayGestSitios(String hijoId) {
        return prefs.getString("arraygestsitios" + hijoId, "");
    }

    public void setArrayGestSitios(String hijoId, String nuevoDato) {
        prefs.edit().putString("arraygestsitios" + hijoId, nuevoDato).apply();
    }

    /**
     * Global rather than per child, so one stored value applies whatever hijoId the caller is
     * handling.
     */
    public String getFechaFinalZona() {
        return prefs.getString("fechafinalzona", "");
    }
    public void setFechaFinalZona(String nuevoDato) {
        prefs.edit().putString("fechafinalzona", nuevoDato).apply();
    }


    public String getZonaSelec() {
        return prefs.getString("zonaselec", "");
    }
    public void setZonaSelec(String nuevoDato) {
        prefs.edit().putString("zonaselec", nuevoDato).apply();
    }



    public String getConfSaveApps(String hijoId) {
        return prefs.getString("confsaveapps" + hijoId, "");
    }

    public void setConfSaveApps(String hijoId, String nuevoDato) {
        prefs.edit().putString("confsaveapps" + hijoId, nuevoDato).apply();
    }

    public String getArrayDispositivos() {
        return prefs.getString("arraydispositivos", "");
    }
    public void setArrayDispositivos(String nuevoDato) {
        prefs.edit().putString("arraydispositivos", nuevoDato).apply();
    }


    public String getAccountName() {
        return prefs.getString("accountname", "");
    }
    public void setAccountName(String nuevoDato) {
        prefs.edit().putString("accountname", nuevoDato).apply();
    }


    /**
     * These setters write global ints with no hijoId appended, each under its own fixed key.
     */
    public void setAbanarse(int nuevoDato) {

        prefs.edit().putInt("abanarse", nuevoDato).apply();
    }
    public void setAcenar(int nuevoDato) {

        prefs.edit().putInt("acenar", nuevoDato).apply();
    }
    public void setAdormir(int nuevoDato) {

        prefs.edit().putInt("adormir", nuevoDato).apply();
    }
    public void setAEstudiar(int nuevoDato) {

        prefs.edit().putInt("aestudiar", nuevoDato).apply();
    }
    public void setAhablar(int nuevoDato) {

        prefs.edit().putInt("ahablar", nuevoDato).apply();
    }
    public void setAjugar(int nuevoDato) {

        prefs.edit().putInt("ajugar", nuevoDato).apply();
    }
    public void setAlaVardientes(int nuevoDato) {

        prefs.edit().putInt("alavardientes", nuevoDato).apply();
    }
    public void setApagar(int nuevoDato) {

        prefs.edit().putInt("apagar", nuevoDato).apply();
    }
    public void setContestame(int nuevoDato) {

        prefs.edit().putInt("contestame", nuevoDato).apply();
    }
    /**
     * getGestionarZonas reads back the "gestionarzonas" key written here and reads 0 until it has
     * been set.
     */
    public void setGestionarZonas(int nuevoDato) {

        prefs.edit().putInt("gestionarzonas", nuevoDato).apply();
    }
    public void setPausar(int nuevoDato) {

        prefs.edit().putInt("pausar", nuevoDato).apply();
    }
    public void setReiniciar(int nuevoDato) {

        prefs.edit().putInt("reiniciar", nuevoDato).apply();
    }


    public int getGestionarZonas() {
        return prefs.getInt("gestionarzonas", 0);
    }


    /**
     * Reads false until set for that hijoId, so a child with no saved value counts as not
     * connected.
     */
    public boolean getConectado(String hijoId) {
        return prefs.getBoolean("conectado" + hijoId, false);
    }

    public void setConectado(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("conectado" + hijoId, nuevoDato).apply();
    }




    /**
     * Per-child flag under "compassactivado", separate from the "existecompass" flag set through
     * setExisteCompass.
     */
    public boolean getCompassActivado(String hijoId) {
        return prefs.getBoolean("compassactivado" + hijoId, false);
    }

    public void setCompassActivado(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("compassactivado" + hijoId, nuevoDato).apply();
    }





    /**
     * The three addresses sit under separate numbered keys, so clearing one slot means writing it
     * (for example with an empty string); the others are untouched.
     */
    public String getCorreo1(String hijoId) {
        return prefs.getString("correo1" + hijoId, "");
    }

    public String getCorreo2(String hijoId) {
        return prefs.getString("correo2" + hijoId, "");
    }

    public String getCorreo3(String hijoId) {
        return prefs.getString("correo3" + hijoId, "");
    }



    public void setCorreo1(String hijoId, String nuevoDato) {
        prefs.edit().putString("correo1" + hijoId, nuevoDato).apply();
    }

    public void setCorreo2(String hijoId, String nuevoDato) {
        prefs.edit().putString("correo2" + hijoId, nuevoDato).apply();
    }

    public void setCorreo3(String hijoId, String nuevoDato) {
        prefs.edit().putString("correo3" + hijoId, nuevoDato).apply();
    }

    /**
     * The blacklist and whitelist settings each keep incoming and outgoing values under separate
     * keys, all defaulting to 0 per child.
     */
    public int getBloqueoBlacklistEnt(String hijoId) {
        return prefs.getInt("bloqueoblacklistent" + hijoId, 0);
    }

    public void setBloqueoBlacklistEnt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("bloqueoblacklistent" + hijoId, nuevoDato).apply();
    }

    public int getBloqueoBlacklistSal(String hijoId) {
        return prefs.getInt("bloqueoblacklistsal" + hijoId, 0);
    }

    public void setBloqueoBlacklistSal(String hijoId, int nuevoDato) {
        prefs.edit().putInt("bloqueoblacklistsal" + hijoId, nuevoDato).apply();
    }

    public int getBloqueWhitelistEnt(String hijoId) {
        return prefs.getInt("bloquewhitelistent" + hijoId, 0);
    }

    public void setBloqueWhitelistEnt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("bloquewhitelistent" + hijoId, nuevoDato).apply();
    }


    public int getBloqueWhitelistSal(String hijoId) {
        return prefs.getInt("bloquewhitelistsal" + hijoId, 0);
    }

    public void setBloqueWhitelistSal(String hijoId, int nuevoDato) {
        prefs.edit().putInt("bloquewhitelistsal" + hijoId, nuevoDato).apply();
    }


    /**
     * Reads 0 when unset for incoming, like the outgoing variant below; getPermitirTodoInt further
     * down defaults to 1.
     */
    public int getPermitirTodoEnt(String hijoId) {
        return prefs.getInt("permitirtodoent" + hijoId, 0);
    }

    public void setPermitirTodoEnt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("permitirtodoent" + hijoId, nuevoDato).apply();
    }


    public int getPermitirTodoSal(String hijoId) {
        return prefs.getInt("permitirtodosal" + hijoId, 0);
    }

    public void setPermitirTodoSal(String hijoId, int nuevoDato) {
        prefs.edit().putInt("permitirtodosal" + hijoId, nuevoDato).apply();
    }


    /**
     * Defaults to 1, unlike the Ent and Sal variants, which default to 0. Copying one of those as
     * a template would change how an unset child is treated.
     */
    public int getPermitirTodoInt(String hijoId) {
        return prefs.getInt("permitirtodoint" + hijoId, 1);
    }

    public void setPermitirTodoInt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("permitirtodoint" + hijoId, nuevoDato).apply();
    }


    public void setSiemprePermitido(String hijoId, int nuevoDato) {
        prefs.edit().putInt("siemprepermitido" + hijoId, nuevoDato).apply();
    }

    public void setNuncaPermitido(String hijoId, int nuevoDato) {
        prefs.edit().putInt("nuncapermitido" + hijoId, nuevoDato).apply();
    }

    /**
     * Per-child int defaulting to 1, like the Modo* group.
     */
    public int getWebcam(String hijoId) {
        return prefs.getInt("webcam" + hijoId, 1);
    }

    public void setWebcam(String hijoId, int nuevoDato) {
        prefs.edit().putInt("webcam" + hijoId, nuevoDato).apply();
    }

    /**
     * Start and end are stored as plain strings under separate keys, and getEscuchaVal keeps an
     * int alongside them; nothing here checks that start comes before end.
     */
    public String getEscuchaInicio(String hijoId) {
        return prefs.getString("escuchainicio" + hijoId, "");
    }

    public void setEscuchaInicio(String hijoId, String nuevoDato) {

        prefs.edit().putString("escuchainicio" + hijoId, nuevoDato).apply();
    }

    public String getEscuchaFin(String hijoId) {
        return prefs.getString("escuchafin" + hijoId, "");
    }

    public void setEscuchaFin(String hijoId, String nuevoDato) {
        prefs.edit().putString("escuchafin" + hijoId, nuevoDato).apply();
    }

    public int getEscuchaVal(String hijoId) {
        return prefs.getInt("escuchaval" + hijoId, 0);
    }

    public void setEscuchaVal(String hijoId, int nuevoDato) {
        prefs.edit().putInt("escuchaval" + hijoId, nuevoDato).apply();
    }


    /**
     * Global value that reads 30 when unset; no hijoId is appended.
     */
    public int getTiempoEscuch() {
        return prefs.getInt("tiempoescuch", 30);
    }


    /**
     * Like the other array getters, this returns the stored string as saved, or the empty string
     * when the child has none.
     */
    public String getArrayUrlList(String hijoId) {
        return prefs.getString("arrayurllist" + hijoId, "");
    }

    public void setArrayUrlList(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayurllist" + hijoId, nuevoDato).apply();
    }

    public String getArrayWordList(String hijoId) {
        return prefs.getString("arraywordlist" + hijoId, "");
    }

    public void setArrayWordList(String hijoId, String nuevoDato) {
        prefs.edit().putString("arraywordlist" + hijoId, nuevoDato).apply();
    }


    public String getArrayBlacklist(String hijoId) {
        return prefs.getString("arrayblacklist" + hijoId, "");
    }

    public void setArrayBlacklist(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayblacklist" + hijoId, nuevoDato).apply();
    }


    public String getArrayWhitelist(String hijoId) {
        return prefs.getString("arraywhitelist" + hijoId, "");
    }

    public void setArrayWhitelist(String hijoId, String nuevoDato) {
        prefs.edit().putString("arraywhitelist" + hijoId, nuevoDato).apply();
    }


    /**
     * Reads true when unset, so a new child starts enabled until setLinkEnabled(id, false) is
     * stored.
     */
    public boolean getLinkEnabled(String hijoId) {
        return prefs.getBoolean("linkenabled" + hijoId, true);
    }
    public void setLinkEnabled(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("linkenabled" + hijoId, nuevoDato).apply();
    }


    public void setChatEnabled(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("chatenabled" + hijoId, nuevoDato).apply();
    }


    public int getMp(String hijoId) {
        return prefs.getInt("mp" + hijoId, 1);
    }

    public void setMp(String hijoId, int nuevoDato) {
        prefs.edit().putInt("mp" + hijoId, nuevoDato).apply();
    }

    public int getBt(String hijoId) {
        return prefs.getInt("bt" + hijoId, 1);
    }

    public void setBt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("bt" + hijoId, nuevoDato).apply();
    }


    public int getUsbPc(String hijoId) {
        return prefs.getInt("usbpc" + hijoId, 1);
    }

    public void setUsbPc(String hijoId, int nuevoDato) {
        prefs.edit().putInt("usbpc" + hijoId, nuevoDato).apply();
    }


    /**
     * Defaults to true per child, like getLinkEnabled.
     */
    public boolean getAccesoTlfnoPerm(String hijoId) {
        return prefs.getBoolean("accesotlfnoperm" + hijoId, true);
    }
    public void setAccesoTlfnoPerm(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("accesotlfnoperm" + hijoId, nuevoDato).apply();
    }

   public String getTlfno(String hijoId) {
       return prefs.getString("tlfno" + hijoId, "");
   }
    public void setTlfno(String hijoId, String nuevoDato) {
        prefs.edit().putString("tlfno" + hijoId, nuevoDato).apply();
    }

    /**
     * Kept under its own key, separate from the "tlfno" key used by getTlfno. The two strings can
     * coincide only for a hijoId that begins with "parentnew".
     */
    public String getTlfnoParentNew(String hijoId) {
        return prefs.getString("tlfnoparentnew" + hijoId, "");
    }
    public void setTlfnoParentNew(String hijoId, String nuevoDato) {
        prefs.edit().putString("tlfnoparentnew" + hijoId, nuevoDato).apply();
    }


    /**
     * "plannerforgeniora" + hijoId is also the key of the list saved by savePlannerList. The
     * start, end and state keys extend it, so they stay apart from the list only while no hijoId
     * begins with "start", "end" or "state".
     */
    public void setPlannerForgenioraStart(String hijoId, String nuevoDato) {
        prefs.edit().putString("plannerforgeniorastart" + hijoId, nuevoDato).apply();
    }


    public void setPlannerForgenioraEnd(String hijoId, String nuevoDato) {
        prefs.edit().putString("plannerforgenioraend" + hijoId, nuevoDato).apply();
    }

    public String getPlannerForgenioraEnd(String hijoId) {
        return  prefs.getString("plannerforgenioraend" + hijoId, "");

    }


    public void setPlannerForgenioraState(String hijoId, int nuevoDato) {
        prefs.edit().putInt("plannerforgeniorastate" + hijoId, nuevoDato).apply();
    }

    /**
     * Stored as an int, while the start and end values beside it are strings, so each must be read
     * with its matching getter.
     */
    public int getPlannerForgenioraState(String hijoId) {
        return prefs.getInt("plannerforgeniorastate" + hijoId, 0);
    }


    public void setPorHorario(String hijoId, int nuevoDato) {
        prefs.edit().putInt("porhorario" + hijoId, nuevoDato).apply();
    }


    public void setInicioHorasHorario(String hijoId, int nuevoDato) {
        prefs.edit().putInt("iniciohorashorario" + hijoId, nuevoDato).apply();
    }

    public void setArrayHorasHorario(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayhorashorario" + hijoId, nuevoDato).apply();
    }



    public int getInternetFilterCheck() {
        return prefs.getInt("internetfiltercheck", 7);
    }


    /**
     * Incoming and outgoing call permission both default to 1 per child.
     */
    public int getPermitirLlamadasEnt(String hijoId) {
        return prefs.getInt("permitirllamadasent" + hijoId, 1);
    }
    public void setPermitirLlamadasEnt(String hijoId, int nuevoDato) {
        prefs.edit().putInt("permitirllamadasent" + hijoId, nuevoDato).apply();
    }


    public int getPermitirLlamadasSal(String hijoId) {
        return prefs.getInt("permitirllamadassal" + hijoId, 1);
    }
    public void setPermitirLlamadasSal(String hijoId, int nuevoDato) {
        prefs.edit().putInt("permitirllamadassal" + hijoId, nuevoDato).apply();
    }



    /**
     * One string per child, returned unchanged; the empty string means nothing was saved.
     */
    public String getArrayLlamadas(String hijoId) {
        return prefs.getString("arrayllamadas" + hijoId, "");
    }
    public void setArrayLlamadas(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayllamadas" + hijoId, nuevoDato).apply();
    }



    /**
     * Outgoing and incoming whitelist strings are kept under separate keys;
     * "arrayllamadasblancassal" and "arrayllamadasblancasent" do not share a prefix beyond
     * "arrayllamadasblancas", so they cannot collide.
     */
    public String getArrayLlamadasBlancasSal(String hijoId) {
        return prefs.getString("arrayllamadasblancassal" + hijoId, "");
    }
    public void setArrayLlamadasBlancasSal(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayllamadasblancassal" + hijoId, nuevoDato).apply();
    }


    public String getArrayLlamadasBlancasEnt(String hijoId) {
        return prefs.getString("arrayllamadasblancasent" + hijoId, "");
    }
    public void setArrayLlamadasBlancasEnt(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayllamadasblancasent" + hijoId, nuevoDato).apply();
    }

    public String getArrayLlamadasNegrasSal(String hijoId) {
        return prefs.getString("arrayllamadasnegrassal" + hijoId, "");
    }
    public void setArrayLlamadasNegrasSal(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayllamadasnegrassal" + hijoId, nuevoDato).apply();

    }


    public String getArrayLlamadasNegrasEnt(String hijoId) {
        return prefs.getString("arrayllamadasnegrasent" + hijoId, "");
    }
    public void setArrayLlamadasNegrasEnt(String hijoId, String nuevoDato) {
        prefs.edit().putString("arrayllamadasnegrasent" + hijoId, nuevoDato).apply();

    }


    /**
     * The Existe* flags all read false per child until set.
     */
    public boolean getExisteChat(String hijoId) {
        return prefs.getBoolean("existechat" + hijoId, false);
    }
    public void setExisteChat(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("existechat" + hijoId, nuevoDato).apply();

    }

    public boolean getExisteCompass(String hijoId) {
        return prefs.getBoolean("existecompass" + hijoId, false);
    }
    public void setExisteCompass(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("existecompass" + hijoId, nuevoDato).apply();
    }

    public boolean getExisteNav(String hijoId) {
        return prefs.getBoolean("existenav" + hijoId, false);
    }
    public void setExisteNav(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("existenav" + hijoId, nuevoDato).apply();
    }

    public boolean getExisteZs(String hijoId) {
        return prefs.getBoolean("existezs" + hijoId, false);
    }
    public void setExisteZs(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("existezs" + hijoId, nuevoDato).apply();
    }




    public String getListaPadresHijo(String hijoId) {
        return prefs.getString("listapadreshijo" + hijoId, "");
    }
    public void setListaPadresHijo(String hijoId, String nuevoDato) {
        prefs.edit().putString("listapadreshijo" + hijoId, nuevoDato).apply();
    }


    /**
     * Turned true only by setHijoRegisteredDone. Within this class, only clearAll removes it,
     * after which it reads false again.
     */
    public boolean getHijoRegisteredDone(String hijoId) {
        return  prefs.getBoolean("hijoregistereddone" + hijoId, false);
    }

    /**
     * Takes no value: the flag can only be raised here, never lowered.
     */
    public void setHijoRegisteredDone(String hijoId) {
        prefs.edit().putBoolean("hijoregistereddone" + hijoId, true).apply();
    }





    public int getSosCheck() {
        return prefs.getInt("soscheck", 7);
    }




    public int getKayActivarCientoDoce(String hijoId) {
        return prefs.getInt("kayactivarcientodoce" + hijoId, 0);
    }
    public void setKayActivarCientoDoce(String hijoId, int nuevoDato) {
        prefs.edit().putInt("kayactivarcientodoce" + hijoId, nuevoDato).apply();
    }



    public int getKeyActivarPadres(String hijoId) {
        return prefs.getInt("keyactivarpadres" + hijoId, 0);
    }
    public void setKeyActivarPadres(String hijoId, int nuevoDato) {
        prefs.edit().putInt("keyactivarpadres" + hijoId, nuevoDato).apply();
    }



    /**
     * The Disquete* flags mix scopes. Some take a hijoId and some are global, so a global flag set
     * for one child also reads as set for all.
     */
    public boolean getDisqueteConf(String hijoId) {
        return prefs.getBoolean("disqueteconf" + hijoId, false);
    }
    public void setDisqueteConf(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("disqueteconf" + hijoId, nuevoDato).apply();
    }


    public void setDisqueteConfInternet(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("disqueteconfinternet" + hijoId, nuevoDato).apply();
    }


    /**
     * Global, unlike getDisqueteConf and getDisqueteHorario, which take a hijoId; one flag covers
     * every child.
     */
    public boolean getDisqueteConfLlamadas() {
        return prefs.getBoolean("disqueteconfllamadas", false);
    }
    public void setDisqueteConfLlamadas(boolean nuevoDato) {
        prefs.edit().putBoolean("disqueteconfllamadas", nuevoDato).apply();
    }


    public boolean getDisqueteHorario(String hijoId) {
        return prefs.getBoolean("disquetehorario" + hijoId, false);
    }
    public void setDisqueteHorario(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("disquetehorario" + hijoId, nuevoDato).apply();
    }


    public void setDisqueteSos(boolean nuevoDato) {
        prefs.edit().putBoolean("disquetesos", nuevoDato).apply();
    }

    public boolean getDisqueteModoSuso() {
        return prefs.getBoolean("disquetemodosuso", false);
    }
    public void setDisqueteModoSuso(boolean nuevoDato) {
        prefs.edit().putBoolean("disquetemodosuso", nuevoDato).apply();
    }

    public void setDisqueteFiltroInt(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("disquetefiltroint" + hijoId, nuevoDato).apply();
    }

    public boolean getDisqueteZonasSeguras() {
        return prefs.getBoolean("disquetezonasseguras", false);
    }
    public void setDisqueteZonasSeguras(boolean nuevoDato) {
        prefs.edit().putBoolean("disquetezonasseguras", nuevoDato).apply();
    }


    public boolean getDisqueteGestZonas() {
        return prefs.getBoolean("disquetegestzonas", false);
    }
    public void setDisqueteGestZonas(boolean nuevoDato) {
        prefs.edit().putBoolean("disquetegestzonas", nuevoDato).apply();
    }

    public boolean getDisqueteHazmeCaso(String hijoId) {
        return prefs.getBoolean("disquetehazmecaso" + hijoId, false);
    }
    public void setDisqueteHazmeCaso(String hijoId, boolean nuevoDato) {
        prefs.edit().putBoolean("disquetehazmecaso" + hijoId, nuevoDato).apply();
    }


    /**
     * Pairs with setDisquetellamadasEnt despite the different capitalisation; both use the
     * "disquetellamadasent" key.
     */
    public boolean getDisqueteLlamadasEnt() {
        return prefs.getBoolean("disquetellamadasent", false);
    }
    public void setDisquetellamadasEnt(boolean nuevoDato) {
        prefs.edit().putBoolean("disquetellamadasent", nuevoDato).apply();
    }


    public boolean getDisqueteAjustavanBloq() {
        return prefs.getBoolean("disqueteajustavanbloq", false);
    }
    public void setDisqueteAjustavanBloq(boolean nuevoDato) {
        prefs.edit().putBoolean("disqueteajustavanbloq", nuevoDato).apply();
    }



    /**
     * Removes every key in the "interface" file, global and per child alike. Afterwards each
     * getter returns its default: getPin gives "0000", getShowHelp gives true and
     * getHijoRegisteredDone gives false. The saved categories and planner lists are removed too.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }

    public boolean getInicioPhoneKid() {
        return prefs.getBoolean("iniciophonekid", false);
    }
    public void setInicioPhoneKid(boolean nuevoDato) {
        prefs.edit().putBoolean("iniciophonekid", nuevoDato).apply();
    }



    /**
     * Passes the same list reference to the static adapter on the caller's thread. When no adapter
     * is set, the list is ignored, and nothing is kept for later delivery.
     */
    public void updateAdapter(ArrayList<DataCall> dataCalls) {
        if (adapter!= null) adapter.onDataCallsLoaded(dataCalls);
    }



    // Stores the serialized list only when it differs from the saved one; returns whether it changed.
    @SuppressWarnings("unchecked")
    public boolean saveCategories(ArrayList<SettingsCategory> categories) {
        // Comparison is by serialized text: two lists count as equal exactly when HexSerializer
        // produces the same string for them.
        try {
            String stringCategories = HexSerializer.serialize(categories);
            String listaDummy = HexSerializer.serialize(emptyCategoryList());
            // A missing key is treated as holding the serialized empty list. Saving an empty list
            // on first use therefore returns false and writes nothing, and getCategories still
            // yields an empty list, so the result is the same.
            String currentCategories = prefs.getString("arraysettingscategories", listaDummy);
            if (!stringCategories.equals(currentCategories)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("arraysettingscategories", stringCategories);
                // Only reached when the text differs, which avoids a disk write for unchanged
                // data; apply returns before the write finishes.
                editor.apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any exception, from serialization or from a non-string value under the key, returns
            // false, the same answer as "unchanged", so callers cannot tell a failure from no
            // change.
            return false;
        }
    }

    /**
     * Returns a new list on every call, so the list used as a fallback or for comparison is never
     * shared between callers.
     */
    public ArrayList<SettingsCategory> emptyCategoryList() {
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<SettingsCategory> getCategories() {
        try {
            // The serialized empty list is built again on each call so that a missing key goes
            // through the same deserialize path as a stored one.
            String listaDummy = HexSerializer.serialize(emptyCategoryList());
            String storedCategories = prefs.getString("arraysettingscategories", listaDummy);
            // The unchecked cast relies on the stored text having come from saveCategories.
            // Because of erasure, a list holding other element types passes the cast and fails
            // only when an element is used as a SettingsCategory.
            ArrayList<SettingsCategory> categories = (ArrayList<SettingsCategory>) HexSerializer.deserialize(storedCategories, emptyCategoryList());
            // A null result, or any exception in the block, falls through to a new empty list, so
            // this method never returns null.
            if (categories != null) return categories;
        } catch (Exception e) {}
        return new ArrayList<>();
    }


    // Stores the serialized list only when it differs from the saved one; returns whether it changed.
    @SuppressWarnings("unchecked")
    public boolean savePlannerList(String hijoId, ArrayList<String> plannerList) {
        try {
            String serializedList = HexSerializer.serialize(plannerList);
            String listaDummy = HexSerializer.serialize(emptyStringList());
            // Uses the "plannerforgeniora" + hijoId key, shared as a prefix with the planner
            // start, end and state keys. A null hijoId stores the list under
            // "plannerforgenioranull".
            String currentList = prefs.getString("plannerforgeniora" + hijoId, listaDummy);
            // As in saveCategories, an empty list saved for a child with no stored list matches
            // the default text and returns false without writing.
            if (!serializedList.equals(currentList)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("plannerforgeniora" + hijoId, serializedList);
                editor.apply();
                return true;
            }
            return false;
        } catch (Exception e) {
            // Failures return false, indistinguishable from "nothing changed"; the previously
            // stored list stays in place.
            return false;
        }
    }

    /**
     * A fresh list per call, used both for the comparison default and as the deserialize fallback.
     */
    public ArrayList<String> emptyStringList() {
        return new ArrayList<String>();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> loadPlannerList(String hijoId) {
        try {
            String listaDummy = HexSerializer.serialize(emptyStringList());
            String storedList = prefs.getString("plannerforgeniora" + hijoId, listaDummy);
            // Unlike getCategories, the deserialized value is returned directly, with no null
            // check, so whatever deserialize returns reaches the caller. Only an exception is
            // replaced by a new empty list.
            return (ArrayList<String>) HexSerializer.deserialize(storedList, emptyStringList());
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

}
