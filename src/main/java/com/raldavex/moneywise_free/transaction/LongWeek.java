package com.raldavex.moneywise_free.transaction;

public class LongWeek {

  private int year;

  private int week;

  /**
   * Constructs a long week from year and week ints.
   * 
   * @param year
   * @param week
   */
  public LongWeek(int year, int week) {
    this.year = year;
    this.week = week;
  }

  /**
   * Constructs a long week from year+week int as YYYYWW e.g. 200404 for week 4 in the year 2004.
   * 
   * @param longWeek
   */
  public LongWeek(int longWeek) {
    // Integer division splits YYYYWW: 201552 gives year 2015 and week 52. It round-trips only
    // while week stays within 0..99.
    this.year = longWeek / 100;
    this.week = longWeek - year * 100;
  }

  public int getLongWeekAsInt() {
    return year * 100 + week;
  }

  public int getYear() {
    return year;
  }

  public int getWeekNumber() {
    return week;
  }

  @Override
  public String toString() {
    return String.valueOf(getLongWeekAsInt());
  }

  /**
   * Demo only: prints year 2000, week 1, then 200001.
   */
  public static void main(String[] args) {
    System.out.println("year=" + new LongWeek(200001).getYear());
    System.out.println("week=" + new LongWeek(200001).getWeekNumber());
    System.out.println("year=" + new LongWeek(2000, 1).getLongWeekAsInt());
  }
}
