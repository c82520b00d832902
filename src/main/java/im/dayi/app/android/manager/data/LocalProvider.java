/*
 * Serves a place list parsed from a raw JSON resource, cached in a static field after the first
 * non-null parse. Also supplies a fixed list of bank names.
 */
package im.dayi.app.android.manager.data;

import android.content.Context;

import com.minevia.android.common.util.AppUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.model.Places;

import java.util.ArrayList;
import java.util.List;

public class LocalProvider {
    private static List<Places> placesList;

    public static List<Places> getPlacesList(Context context) {
        // If parsing returns null the field stays null, and the next call reads and parses the
        // resource again.
        if (placesList == null) {
            String placesStr
                    = AppUtils.getRawString(context, R.raw.citys_all);
            placesList = PojoParser.parsePlacesList(placesStr);
        }
        return placesList;
    }

    /**
     * Builds a new list on each call, so a caller may modify it without affecting other callers.
     */
    public static ArrayList<String> getSupportBanks() {
        ArrayList<String> supoortBanks = new ArrayList<>();
        supoortBanks.add("招商银行");
        supoortBanks.add("中国银行");
        supoortBanks.add("交通银行");
        supoortBanks.add("中国工商银行");
        supoortBanks.add("中国农业银行");
        supoortBanks.add("中国建设银行");
        return supoortBanks;
    }
}
