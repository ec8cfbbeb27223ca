/*
 * Maps the abstract column roles of PositionEntity onto the columns of the voucher position table.
 * Keyword, total net price, position number, amount, quantity unit and national currency serve as
 * those roles. URIs, list refresh and cache handling all come from PositionEntity.
 */
package de.fentaro.gwx4.provider.entity;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

import java.util.Set;

public class VoucherPosition extends PositionEntity {

	public static final Field KEYWORD = new Field("KEYWORD", "TEXT");
	public static final Field VOUCHERGUID = new Field("VOUCHERGUID", "TEXT");
	public static final Field TOTALNETTOPRICE = new Field("TOTALNETTOPRICE", "TEXT");
	public static final Field VOUCHERPOS = new Field("VOUCHERPOS", "TEXT");
	public static final Field CURRENCYNAT = new Field("CURRENCYNAT", "TEXT");
	public static final Field AMOUNT = new Field("AMOUNT", "TEXT");
	public static final Field QUANTITYUNIT = new Field("QUANTITYUNIT", "TEXT");
	
	public VoucherPosition(BaseDetailsEntity voucher) {
		// Rows are unique per account, GGUID and voucher GUID. VOUCHERGUID is passed as the parent
		// id field, linking each position to its voucher.
		super("bsvoucherpos", new Field[] { DELETE_MARK, ACCOUNT_ID, GGUID, VOUCHERGUID, KEYWORD, TOTALNETTOPRICE, VOUCHERPOS, AMOUNT, QUANTITYUNIT, CURRENCYNAT }, new Set[] { newSet(new Field[] { ACCOUNT_ID, GGUID, VOUCHERGUID }) }, voucher, VOUCHERGUID);
	}

	@Override
	public Field getTitleField() {
		return KEYWORD;
	}

	@Override
	public Field getValueField() {
		return TOTALNETTOPRICE;
	}
	
	@Override
	public Field getPositionField() {
		return VOUCHERPOS;
	}

	@Override
	public Field getQuantityField() {
		return AMOUNT;
	}

	@Override
	public Field getQuantityUnitField() {
		return QUANTITYUNIT;
	}

	@Override
	public Field getCurrentcyNatField() {
		return CURRENCYNAT;
	}

}
