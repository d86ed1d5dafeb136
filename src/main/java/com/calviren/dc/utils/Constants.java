/*
 * Table of chat expression images looked up by index. The position in the array is the key, so
 * adding, removing or reordering entries changes which image an existing index shows.
 */
package com.calviren.dc.utils;

import com.calviren.dc.R;

/**
 * Only static data. All callers share this single array, so an entry written by one caller is seen
 * by every other.
 */
public class Constants {

	// 表情图片，下标0..68对应exp_1..exp_69
	public static int[] expressionId = {
			R.drawable.exp_1, R.drawable.exp_2, R.drawable.exp_3, R.drawable.exp_4, R.drawable.exp_5, R.drawable.exp_6,
			R.drawable.exp_7, R.drawable.exp_8, R.drawable.exp_9, R.drawable.exp_10, R.drawable.exp_11, R.drawable.exp_12,
			R.drawable.exp_13, R.drawable.exp_14, R.drawable.exp_15, R.drawable.exp_16, R.drawable.exp_17, R.drawable.exp_18,
			R.drawable.exp_19, R.drawable.exp_20, R.drawable.exp_21, R.drawable.exp_22, R.drawable.exp_23, R.drawable.exp_24,
			R.drawable.exp_25, R.drawable.exp_26, R.drawable.exp_27, R.drawable.exp_28, R.drawable.exp_29, R.drawable.exp_30,
			R.drawable.exp_31, R.drawable.exp_32, R.drawable.exp_33, R.drawable.exp_34, R.drawable.exp_35, R.drawable.exp_36,
			R.drawable.exp_37, R.drawable.exp_38, R.drawable.exp_39, R.drawable.exp_40, R.drawable.exp_41, R.drawable.exp_42,
			R.drawable.exp_43, R.drawable.exp_44, R.drawable.exp_45, R.drawable.exp_46, R.drawable.exp_47, R.drawable.exp_48,
			R.drawable.exp_49, R.drawable.exp_50, R.drawable.exp_51, R.drawable.exp_52, R.drawable.exp_53, R.drawable.exp_54,
			R.drawable.exp_55, R.drawable.exp_56, R.drawable.exp_57, R.drawable.exp_58, R.drawable.exp_59, R.drawable.exp_60,
			R.drawable.exp_61, R.drawable.exp_62, R.drawable.exp_63, R.drawable.exp_64, R.drawable.exp_65, R.drawable.exp_66,
			R.drawable.exp_67, R.drawable.exp_68, R.drawable.exp_69
	};

}
