/*
 * Sugar ORM persisted record tying a product id to an expiration value and a token, with an empty
 * constructor for the ORM to load rows.
 */
package com.zenmerel.blebrity.Models;

import com.orm.SugarRecord;

public class ProductSubscription extends SugarRecord<ProductSubscription> {
	public String productId;
	public long expirationDts;
	public String token;

	public ProductSubscription() {}

	public ProductSubscription(String productId, long expirationDts, String token) {
		this.productId = productId;
		this.expirationDts = expirationDts;
		this.token = token;
	}
}
