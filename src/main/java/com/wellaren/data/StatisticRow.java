package com.wellaren.data;

/**
 * One labelled value of a statistics card.
 */
public final class StatisticRow {

    public String label;
    public String value;
}
