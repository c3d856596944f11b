package me.welretor.db.dao;

/**
 * Data access for collateral; it keeps no table yet.
 */
public class CollateralDao extends BaseDao {

    @Override
    public String type() {
        return "Collateral";
    }
}
