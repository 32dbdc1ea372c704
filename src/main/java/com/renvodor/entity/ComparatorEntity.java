/*
 * Supplies one comparator rule through two static fields, which stay null until an instance is
 * constructed. The rule puts strings containing 市 ahead of those without it and orders the rest by
 * Chinese-locale collation.
 */
package com.renvodor.entity;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ComparatorEntity {
    public static Comparator<Object> mChinsesCharComp;

    public static Comparator<Object> mProvinceComp;

    public ComparatorEntity() {
        mChinsesCharComp = new ChinsesCharComp();
        mProvinceComp = new ChinsesCharComp();
    }

    class ChinsesCharComp implements Comparator<Object> {

        /**
         * Both arguments must be Strings; for example, "北京市" against "河北省" returns -1 before any
         * collation is done.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            String str1 = (String) arg0;
            String str2 = (String) arg1;
            // 含“市”的排在前面
            if (str1.contains("市")) {
                if (!str2.contains("市")) {
                    return -1;
                }
            } else {
                if (str2.contains("市")) {
                    return 1;
                }
            }
            Collator comp = Collator.getInstance(Locale.CHINA);
            return comp.compare(str1, str2);
        }

    }
}
