package I18N;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the text of a message key in a resource bundle. Where there is no
 * such bundle or no entry for the key, the key itself is the answer.
 */
public class I18NTools {

    public static String getString(String bundle, String key) {
        try {
            return ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
