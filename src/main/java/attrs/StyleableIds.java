/*
 * Holds groups of attribute ids as public int arrays, each listing its ids in ascending order;
 * some ids appear in more than one group, such as 16843173 in mainAttrs and titleAttrs and
 * 2130969096 in itemAttrs and iconAttrs.
 */
package attrs;

public abstract class StyleableIds {
   public static final int[] mainAttrs = {
      16843173, 16843551, 16844359, 2130968624, 2130969193
   };
   public static final int[] itemAttrs = {
      2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097
   };
   public static final int[] tabAttrs = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969088, 2130969098, 2130969099, 2130969100, 2130969805
   };
   public static final int[] iconAttrs = {
      2130969096, 2130969097, 2130969099
   };
   public static final int[] textAttrs = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
   };
   public static final int[] titleAttrs = {
      16843173, 16844052
   };
}
