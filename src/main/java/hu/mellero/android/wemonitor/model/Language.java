/*
 * Holds a language code with its display name; getCode gives the code, toString gives only the
 * name.
 */
package hu.mellero.android.wemonitor.model;

public class Language {

    private final String code;
    private final String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    // The spinner's ArrayAdapter shows this.
    @Override
    public String toString() {
        return name;
    }
}
