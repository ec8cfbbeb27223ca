/*
 * Describes the position rows of an opportunity. They are stored in gwopportunitypos, with one row
 * per account, gguid and opportunity gguid. Rows are tied to the parent details entity through
 * OPPORTUNITYGUID. The getter overrides tell PositionEntity which columns hold the title, value,
 * position number, quantity, unit and currency.
 */
package de.fentaro.gwx4.provider.entity;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

import java.util.Set;

public class OpportunityPosition extends PositionEntity
{

  /**
   * All columns, including price and quantity, are declared as TEXT.
   */
  public static final Field PRODUCTNAME = new Field("PRODUCTNAME", "TEXT");
  public static final Field TOTALPRICE = new Field("TOTALPRICE", "TEXT");
  public static final Field OPPORTUNITYGUID = new Field("OPPORTUNITYGUID", "TEXT");
  public static final Field CURRENCYNAT = new Field("CURRENCYNAT", "TEXT");
  public static final Field POSITION = new Field("POSITION", "TEXT");
  public static final Field QUANTITY = new Field("QUANTITY", "TEXT");
  public static final Field QUANTITYUNIT = new Field("QUANTITYUNIT", "TEXT");
  public static final Field PRODUCTGUID = new Field("PRODUCTGUID", "TEXT");
  public static final Field ISGROUP = new Field("ISGROUP", "TEXT");

  public OpportunityPosition(BaseDetailsEntity parentDetailsEntity)
  {
    // OPPORTUNITYGUID is both in the unique set and passed as the field linking rows to the parent
    // details entity.
    super("gwopportunitypos", new Field[] { DELETE_MARK, ACCOUNT_ID, GGUID, OPPORTUNITYGUID, PRODUCTNAME, TOTALPRICE, CURRENCYNAT, POSITION, QUANTITY, QUANTITYUNIT, PRODUCTGUID,
        ISGROUP }, new Set[] { newSet(new Field[] { ACCOUNT_ID, GGUID, OPPORTUNITYGUID }) }, parentDetailsEntity, OPPORTUNITYGUID);
  }

  /* (non-Javadoc)
   * @see de.fentaro.gwx4.provider.entity.PositionEntity#getTitleField()
   */
  @Override
  public Field getTitleField()
  {
    // The product name is the row's title.
    return PRODUCTNAME;
  }

  /* (non-Javadoc)
   * @see de.fentaro.gwx4.provider.entity.PositionEntity#getValueField()
   */
  @Override
  public Field getValueField()
  {
    // The total price, not a unit price, serves as the row's value.
    return TOTALPRICE;
  }

  /* (non-Javadoc)
   * @see de.fentaro.gwx4.provider.entity.PositionEntity#getPositionField()
   */
  @Override
  public Field getPositionField()
  {
    return POSITION;
  }

  /* (non-Javadoc)
   * @see de.fentaro.gwx4.provider.entity.PositionEntity#getQuantityField()
   */
  @Override
  public Field getQuantityField()
  {
    return QUANTITY;
  }

  /* (non-Javadoc)
   * @see de.fentaro.gwx4.provider.entity.PositionEntity#getQuantityUnitField()
   */
  @Override
  public Field getQuantityUnitField()
  {
    return QUANTITYUNIT;
  }

  /* (non-Javadoc)
   * @see de.fentaro.gwx4.provider.entity.PositionEntity#getCurrentcyNatField()
   */
  @Override
  public Field getCurrentcyNatField()
  {
    return CURRENCYNAT;
  }

}
