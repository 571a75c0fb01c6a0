/*
 * Adapts the global inventory lookup to this package's callback types: getItem forwards the item
 * id to the global Inventory, and its anonymous callback either copies the returned item into a
 * local ItemData or turns the global error into a local Error before calling the caller's
 * listener.
 */
package com.ralnevan.android.bank;

/**
 * Item inventory
 */
@Deprecated
public final class Inventory {

	@Deprecated
	public static interface OnGetItemComplete
    {
    	public abstract void onSuccess(ItemData itemData);
    	public abstract void onError(com.ralnevan.android.Error anError);
    }

	public static void getItem(String itemId, final com.ralnevan.android.bank.Inventory.OnGetItemComplete onComplete)
	{
		com.ralnevan.global.android.bank.Inventory.getItem(itemId, new com.ralnevan.global.android.bank.Inventory.OnGetItemComplete() {
			
			@Override
			public void onSuccess(com.ralnevan.global.android.bank.ItemData itemData) {
				ItemData newItem = new ItemData();
				newItem.setId(itemData.getId());
				// The local description is filled from the global item's long description.
				newItem.setDescription(itemData.getLongDescription());
				newItem.setImageUrl(itemData.getImageUrl());
				newItem.setName(itemData.getName());
				newItem.setPrice(itemData.getPrice());
				onComplete.onSuccess(newItem);			
			}
			
			@Override
			public void onError(com.ralnevan.global.android.lang.Error error) {
				// The error code is kept as is, and the text comes from getDescription.
				com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
				onComplete.onError(newError);
			}
		});
		
	}

}
