package com.calviren.dc.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 数据库Bean对象转换接口
 * @param <T> 实体bean(User|Square|ChatMsg|....)
 */
public abstract class DatabaseBuilder<T>{

	/**
	 * 从数据库获取的数据，转换成实体bean
	 * @param cursor 数据库返回查询数据
	 * @return Bean
	 */
	public abstract T build(Cursor cursor);

	/**
	 * 实体bean转换成数据库可以直接读取的类（存储时使用）
	 * @param t 实体Bean
	 * @return ContentValues
	 */
	public abstract ContentValues deconstruct(T t);

}
