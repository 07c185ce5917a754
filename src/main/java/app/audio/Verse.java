/*
 * Holds one surah's number, Arabic and French names, type, verse count and info, all as strings;
 * Serializable lets an instance be written with Java object serialization. The adapters parse the
 * number with Integer.parseInt, so a non-numeric value fails at that point.
 */
package app.audio;

import java.io.Serializable;

public class Verse implements Serializable {
    private String surahNumber;
    private String arabicName;
    private String frenchName;
    private String type;
    private String versesCount;
    private String info;

    /**
     * Sets only the surah number; every other field stays null until a setter fills it, so the
     * adapters' type check on such a Verse falls to the MECQUOISE branch.
     */
    public Verse(String num) {
        this.surahNumber = num;

    }

    public Verse(String num, String nameAR, String nameFR, String count, String type, String info) {
        this.surahNumber = num;
        this.arabicName = nameAR;
        this.frenchName = nameFR;
        this.versesCount = count;
        this.type = type;
        this.info = info;

    }

    public String getVersesCount() {
        return versesCount;
    }

    public void setVersesCount(String versesCount) {
        this.versesCount = versesCount;
    }

    public String getSurahNumber() {
        return surahNumber;
    }

    public void setSurahNumber(String surahNumber) {
        this.surahNumber = surahNumber;
    }

    public String getArabicName() {
        return arabicName;
    }

    public void setArabicName(String arabicName) {
        this.arabicName = arabicName;
    }

    public String getFrenchName() {
        return frenchName;
    }
    public void setFrenchName(String frenchName) {
        this.frenchName = frenchName;
    }
    
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }

}
