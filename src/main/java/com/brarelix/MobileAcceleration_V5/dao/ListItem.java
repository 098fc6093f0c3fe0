/*
 * Gives list rows a selection flag, which starts out false.
 */
package com.brarelix.MobileAcceleration_V5.dao;

/**
 * A row of a selectable list (contacts, call records).
 */
public class ListItem {
	public boolean mIsSelected = false;
}
