/*
 * Converts JSON text into model objects with Gson, first passing the text through
 * StringUtils.escapeExprSpecialWord. The list parsers narrow the text to a nested value with
 * getKey, then hand it to parseType with a TypeToken that carries the generic list type. getData
 * extracts the top-level "data" field as a string.
 */
package im.dayi.app.android.manager.data;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.minevia.android.common.util.StringUtils;

import im.dayi.app.android.model.IdName;
import im.dayi.app.android.model.Places;
import im.dayi.app.android.model.Shopping;
import im.dayi.app.android.model.TeacherInfo;
import im.dayi.app.android.module.orders.model.ShoppingDetail;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PojoParser {

    public static TeacherInfo parseTeacherInfo(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        return new Gson().fromJson(StringUtils.escapeExprSpecialWord(jsonData),
                TeacherInfo.class);
    }

    /**
     * The anonymous TypeToken subclass keeps List<Places> available at runtime, which a plain
     * class literal cannot express.
     */
    public static List<Places> parsePlacesList(String jsonData) {
        return parseType(jsonData, new TypeToken<List<Places>>() {
        });
    }

    public static List<Shopping> parseShoppingList(String jsonData) {
        // Descends to data.shoppings. A missing level makes getKey return null or an empty string
        // instead of the array text.
        jsonData = getKey(jsonData, "data", "shoppings");
        return parseType(jsonData, new TypeToken<List<Shopping>>() {
        });
    }

    public static List<IdName> parseSchoolList(String jsonData) {
        jsonData = getKey(jsonData, "senior_schools");
        return parseType(jsonData, new TypeToken<List<IdName>>() {
        });
    }

    public static ShoppingDetail parseShoppingDetail(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        return new Gson().fromJson(StringUtils.escapeExprSpecialWord(jsonData),
                ShoppingDetail.class);
    }

    /**
     * Returns null for empty input or for text that is not a JSON object. A missing "data" key
     * gives an empty string, because optString defaults to "".
     */
    public static String getData(String jsonData) {
        try {
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject jsonObject = new JSONObject(jsonData);
                String data = jsonObject.optString("data");
                return data;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    // Descends through nested objects by the given keys; a parse error keeps the current value
    public static String getKey(String jsonData, String... key) {
        String result = jsonData;
        for (String k : key) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    // optString returns "" for a missing key, so the next iteration sets null and
                    // stops, while a missing last key returns "". For example, getKey(json,
                    // "data", "shoppings") with no "data" key gives null.
                    result = new JSONObject(result).optString(k);
                } else {
                    result = null;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static <T> T parseType(String jsonData, TypeToken<T> typeToken) {
        // Only null is rejected here, and an empty string still goes on to Gson.
        if (jsonData == null) {
            return null;
        }
        return new Gson()
                .fromJson(StringUtils.escapeExprSpecialWord(jsonData),
                        typeToken.getType());
    }
}
