/*
 * Recalculates stored period balances from incoming business balances. Each dimension key of the
 * incoming data is locked first, and keys whose lock fails are skipped for this run. For each
 * locked key, every incoming period is saved as new or merged into the matching stored period. The
 * resulting change in closing balance is then carried forward through the later stored periods of
 * that key. Saves and updates are queued in a PersistBalanceData and written by a single flush,
 * and the locks taken are always released in the finally block. Subclasses supply the update of an
 * existing period and the handling of keys with no stored data.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dao.PersistBalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Subclasses implement saveNonLatBalance and doUpdateBalance. Locking, saving new periods, forward
 * propagation and flushing are shared here.
 */
public abstract class AbstractCalculateBalance implements ICalculateBalance {

  private static final Log LOGGER = LogFactory.getLog(AbstractCalculateBalance.class);
  /**
   * Collects the saves, updates and undo log ids during a run; nothing reaches storage until flush
   * is called at the end of calculateData.
   */
  protected final PersistBalanceData persistBalanceData;
  /**
   * Balances already stored, grouped per dimension key; its entries are replaced in place as
   * periods are saved or shifted, so later lookups see the new values.
   */
  private final Map<String, BalanceData> dataSourceBalances;
  /**
   * Incoming balances per dimension key; the map is held by reference and calculateData removes
   * unlocked keys from it, so the caller's map changes too.
   */
  private final Map<String, BalanceData> dealBalanceData;
  /**
   * Accumulates across calls to setUndoBalanceLogIds and is handed to persistBalanceData only when
   * non-empty.
   */
  private Set<Long> undoBalanceLogIds;
  /**
   * Compared with FromType.RESET in addFieldValue; the empty default means the yearly fields are
   * recalculated.
   */
  protected String operationType = "";

  public AbstractCalculateBalance(Map<String, BalanceData> dataSourceBalances,
      Map<String, BalanceData> dealBalanceData) {
    this.dataSourceBalances = dataSourceBalances;
    this.dealBalanceData = dealBalanceData;
    persistBalanceData = new PersistBalanceData();
    undoBalanceLogIds = new HashSet<>(32);
  }

  /**
   * A key is handled in one of three ways: it has no stored data, its period is new for that key,
   * or its period already exists. New and existing periods then shift the later stored periods by
   * their difference. Any exception is logged and rethrown after the locks are released.
   */
  @Override
  public void calculateData() throws Exception {
    // 如果处理的业务数据为空，则返回
    if (dealBalanceData.size() == 0) {
      return;
    }
    // Declared outside the try so the finally block can release exactly the keys that were locked,
    // even if locking or calculation throws.
    Set<String> successLatKeys = new HashSet<>(dealBalanceData.size());
    Set<String> failedLatKeys = new HashSet<>(dealBalanceData.size());
    try {
      // 批量加锁
      Set<String> latKeys = new HashSet<>(dealBalanceData.keySet());
      batchLock(latKeys, successLatKeys, failedLatKeys);
      // Removing the failed keys also drops them from the caller's map; those keys are neither
      // calculated nor released in this run.
      if (failedLatKeys.size() > 0) {
        // 移除未加锁的数据
        for (String failedLatKey : failedLatKeys) {
          dealBalanceData.remove(failedLatKey);
        }
      }
      // 循环处理业务逻辑
      for (Map.Entry<String, BalanceData> dealLatBalance : dealBalanceData.entrySet()) {
        String latKey = dealLatBalance.getKey();
        BalanceData balanceData = dealLatBalance.getValue();
        balanceData.orderBalancesDESC();
        List<Balance> balances = balanceData.getBalances();
        if (balances == null || balances.size() == 0) {
          continue;
        }
        BalanceData sourceBalanceData = dataSourceBalances.get(latKey);
        LOGGER.info("====AbstractCalculateBalance===latKey:{},sourceBalanceData:{}", latKey, sourceBalanceData);
        // With no stored data for the key there is nothing to match or shift, so each period goes
        // to the subclass hook with a null source.
        if (sourceBalanceData == null) {
          for (Balance balance : balances) {
            LOGGER.info("====AbstractCalculateBalance===latKey:{},sourceBalanceData:{}, table:{}", latKey, sourceBalanceData, balance.getBalanceTableName());
            saveNonLatBalance(balance, sourceBalanceData, balanceData);
          }
        } else {
          for (Balance balance : balances) {
            // 4.2.2 判断是否存在数据源
            Date startDate = balance.getStartDate();
            LOGGER.info("====AbstractCalculateBalance===latKey:{},startDate:{}, balance table:{}", latKey, startDate, balance.getBalanceTableName());
            // A stored period matches only when its start date equals the incoming period's start
            // date.
            Balance sourceBalance = sourceBalanceData.getBalance(startDate);
            LOGGER.info("====AbstractCalculateBalance===latKey:{},sourceBalance:{}, balance table:{}", latKey, sourceBalance, balance.getBalanceTableName());
            // 4.2.2.1 不存在的话，保存数据，同时刷新数据源
            if (sourceBalance == null) {
              saveNewBalance(balance, sourceBalanceData, balanceData);
              continue;
            }
            // 4.2.2.2 存在则更新数据
            updateBalance(sourceBalanceData, balance);
          }
        }
      }
      // 设置需撤销的流水日志ID
      if (undoBalanceLogIds.size() > 0) {
        // Undo log ids are written in the same flush as the balances, so both reach storage
        // together.
        persistBalanceData.setBalanceLogIds(undoBalanceLogIds);
      }
      // 持久化数据
      persistBalanceData.flush();
    } catch (Exception e) {
      // Rethrown unchanged; the finally block still releases the locks. If that release itself
      // fails, its KDBizException replaces this exception.
      LOGGER.error("error:", e);
      throw e;
    } finally {
      // 释放锁
      batchRelease(successLatKeys);
    }
  }

  /**
   * Adds to the existing set instead of replacing it, so ids from several calls are kept and
   * duplicates collapse.
   */
  @Override
  public void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds) {
    this.undoBalanceLogIds.addAll(undoBalanceLogIds);
  }

  /**
   * 更新数据
   *
   * @param balance 待计算的数据
   * @throws Exception 异常
   */
  protected void updateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
    // The stored period is replaced before propagation because updateFollowBalance reads later
    // periods back from sourceBalanceData by date.
    BigDecimal difference = BigDecimal.ZERO;
    // 2. 用新数据更新数据库中的数据
    difference = difference.add(doUpdateBalance(sourceBalanceData, balance));
    // 3.新更新的值，替换掉旧数据
    sourceBalanceData.replaceBalance(balance);
    // 4. 更新后面所有的余额
    updateFollowBalance(sourceBalanceData, balance, difference);
  }

  /**
   * 保存数据
   *
   * @param balance          待保存的数据
   * @param sourceBalanceData 刷新的数据源
   * @param balanceData     业务数据
   * @throws Exception 异常
   */
  protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData,
      BalanceData balanceData) throws Exception {
    // When the source is null the period is only queued for saving, and no later periods are
    // shifted.
    BigDecimal difference = BigDecimal.ZERO;
    // 2. 保存业务数据中的数据到数据库
    difference = difference.add(doSaveBalance(sourceBalanceData, balanceData, balance));
    // 3. 保存后要把此保存的值刷回去
    if (sourceBalanceData != null) {
      sourceBalanceData.replaceBalance(balance);
      // 4. 更新后面所有的余额
      updateFollowBalance(sourceBalanceData, balance, difference);
    }
  }

  /**
   * 更新后面所有的余额
   *
   * @param sourceBalanceData 数据源余额
   * @param balance           产生差额的数据
   * @param difference        差额
   * @throws Exception 异常
   */
  protected void updateFollowBalance(BalanceData sourceBalanceData, Balance balance,
      BigDecimal difference) throws Exception {
    // A zero difference leaves all later periods unchanged, so the walk is skipped.
    if (BigDecimal.ZERO.compareTo(difference) == 0) {
      return;
    }
    Date startDate = balance.getStartDate();
    List<Balance> balancesList = null;
    if (sourceBalanceData != null) {
      balancesList = sourceBalanceData.getBalances();
    }
    if (balancesList == null) {
      return;
    }
    // Only periods starting strictly after the changed one are shifted; the changed period itself
    // was already set by the caller.
    List<Balance> followBalances =
        balancesList.stream().filter(e -> e.getStartDate().getTime() > startDate.getTime())
            .collect(Collectors.toList());
    if (followBalances.size() == 0) {
      return;
    }
    int year = balance.getYear();
    Balance prev = balance;
    // Despite the method name, this sorts by start date ascending, so each follower is processed
    // after the period before it and prev is always its predecessor.
    orderObjectDESC(followBalances);
    for (Balance followBalance : followBalances) {
      Date followBalanceDate = followBalance.getStartDate();
      // The period is fetched again from the source by date, so the object that gets changed and
      // persisted is the one currently stored.
      Balance follow = sourceBalanceData.getBalance(followBalanceDate);
      boolean isReset = follow.isReset();
      // A reset period fixes its own opening balance, so propagation stops there and no period
      // after it is touched.
      if (isReset) {
        break;
      }
      BigDecimal fMonthStart = follow.getMonthStart();
      BigDecimal fMonthBalance = follow.getMonthBalance();
      if (fMonthStart == null) {
        fMonthStart = BigDecimal.ZERO;
      }
      if (fMonthBalance == null) {
        fMonthBalance = BigDecimal.ZERO;
      }
      // Example: a difference of 100 turns a follower with opening 500 and closing 800 into
      // opening 600 and closing 900.
      follow.setMonthStart(fMonthStart.add(difference));
      follow.setMonthBalance(fMonthBalance.add(difference));
      int fYear = follow.getYear();
      // In the same year the yearly pay and receive totals are rebuilt from the preceding period. In
      // a later year only the year opening balance shifts by the difference.
      if (fYear == year) {
        dealFollow(prev, follow);
      } else if (year < fYear) {
        BigDecimal fYearStart = BalanceUtil.dealBigDecimal(follow.getYearStart());
        follow.setYearStart(fYearStart.add(difference));
      }
      // The year balance always equals the shifted closing balance.
      follow.setYearBalance(follow.getMonthBalance());
      sourceBalanceData.replaceBalance(follow);
      // Queued only; written when calculateData flushes.
      persistBalanceData.updateBalance(follow);
      prev = follow;
    }
  }

  /**
   * The follower's yearly pay and receive totals become the preceding period's yearly totals plus
   * the follower's own pay and revenue amounts. Example: a preceding yearly pay of 300 and a
   * follower pay of 50 give 350.
   */
  @Override
  public void dealFollow(Balance balance, Balance follow) {
    BigDecimal yearPayAmount = BalanceUtil.dealBigDecimal(balance.getYearPayAmount());
    BigDecimal yearRecAmount = BalanceUtil.dealBigDecimal(balance.getYearRecAmount());
    BigDecimal fPayAmount = BalanceUtil.dealBigDecimal(follow.getPayAmount());
    BigDecimal fRecAmount = BalanceUtil.dealBigDecimal(follow.getRevenueAmount());
    follow.setYearPayAmount(yearPayAmount.add(fPayAmount));
    follow.setYearRecAmount(yearRecAmount.add(fRecAmount));
  }

  /**
   * 保存节点的数据，返回期末的差额
   *
   * @param sourceBalanceData 数据源
   * @param balanceData  业务数据
   * @param balance      待保存的数据
   * @return 差额
   * @throws Exception 异常
   */
  protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData,
      Balance balance) throws Exception {
    // The closing balance of the nearest earlier period becomes this period's opening balance. The
    // incoming monthBalance is treated as this period's movement and added on top. The difference
    // that is returned equals that movement.
    Date startDate = balance.getStartDate();
    Set<Date> dates = null;
    if (sourceBalanceData != null) {
      // The new start date is given to the source before its date set is read, and the earlier
      // period is searched within that set.
      sourceBalanceData.setStartDate(startDate);
      dates = sourceBalanceData.getStartDates();
    } else {
      dates = balanceData.getStartDates();
    }
    BigDecimal monthStart = balance.getMonthStart();
    if (monthStart == null) {
      monthStart = BigDecimal.ZERO;
    }
    // 初始年付款金额
    BigDecimal yearPayAmount = BalanceUtil.dealBigDecimal(balance.getYearPayAmount());
    // 初始年收款金额
    BigDecimal yearRecAmount = BalanceUtil.dealBigDecimal(balance.getYearRecAmount());
    // 期末余额
    BigDecimal monthBalance = balance.getMonthBalance();
    if (monthBalance == null) {
      monthBalance = BigDecimal.ZERO;
    }
    // 2.2 用新数据更新数据库中的数据
    // 2.2.1 找该key此时刻之前最靠近它的余额数据
    // 2.2.3 更新本期期初
    // 2.2.4 更新本期期末
    // 差额等于 期末的差额
    BigDecimal difference = BigDecimal.ZERO;
    // 前一次期间的日期
    Date preDate = DateUtils.preDate(dates, startDate);
    // 前一次期间的余额信息
    Balance preBalance = null;
    // An earlier period is looked up only when preDate falls strictly before the new start date.
    if (preDate.getTime() < startDate.getTime()) {
      // 先在业务数据中查找
      if (balanceData != null) {
        // Business data is searched first, so a period saved earlier in this run takes precedence
        // over the stored one.
        preBalance = balanceData.getBalance(preDate);
      }
      if (sourceBalanceData != null && preBalance == null) {
        // 如果数据源不为空，且业务数据的结果为空，则去数据源中进行查询
        preBalance = sourceBalanceData.getBalance(preDate);
      }
    }
    // 设置期初参数
    if (preBalance != null) {
      // 前一期间存在时，以其期末作为本期期初
      BigDecimal preMonthBalance = preBalance.getMonthBalance();
      // Without an earlier period, the incoming monthStart (or zero) stays as the opening balance.
      monthStart = preMonthBalance;
    }
    // 设置期初
    balance.setMonthStart(monthStart);
    // 设置期末
    BigDecimal newMonthBalance = monthStart.add(monthBalance);
    // Example: an earlier closing balance of 1000 and an incoming monthBalance of 200 give opening
    // 1000, closing 1200 and a difference of 200.
    balance.setMonthBalance(newMonthBalance);
    // 差额更新
    difference = difference.add(newMonthBalance.subtract(monthStart));
    // 更新年期末---- 期初需要特殊处理，在横跨年度的时候
    balance.setYearBalance(newMonthBalance);
    if (preBalance != null) {
      // 存在前一期，数据
      int preYear = preBalance.getYear();
      int year = balance.getYear();
      // 前一期 年付款金额
      BigDecimal preYearPayAmount = BalanceUtil.dealBigDecimal(preBalance.getYearPayAmount());
      // 前一期 年收款金额
      BigDecimal preYearRecAmount = BalanceUtil.dealBigDecimal(preBalance.getYearRecAmount());
      // 前一期 年初
      BigDecimal preYearStart = BalanceUtil.dealBigDecimal(preBalance.getYearStart());
      // 前一期 期末
      BigDecimal preYearBalance = BalanceUtil.dealBigDecimal(preBalance.getYearBalance());
      // Crossing into a new year, the year opening becomes the earlier period's year balance and
      // the yearly totals keep the incoming values. Within the same year, the year opening is
      // inherited and the totals are accumulated.
      if (preYear < year) {
        // 前一期的年度小于此期间的年度，年初取前一期的期末
        balance.setYearStart(preYearBalance);
      } else {
        // 年份相等时
        // 设置此期间的年初需要等同于上一期间
        balance.setYearStart(preYearStart);
        // 累计发生额=前一期累计发生额+当前发生额
        balance.setYearPayAmount(preYearPayAmount.add(yearPayAmount));
        balance.setYearRecAmount(preYearRecAmount.add(yearRecAmount));
      }
    }
    // 保存期间余额
    persistBalanceData.saveBalance(balance);
    // Subtracting the opening balance leaves the incoming movement, which later periods are
    // shifted by.
    return difference;
  }

  /**
   * Sorts the given list in place.
   */
  private void orderObjectDESC(List<Balance> balances) {
    // 按开始日期升序排序，便于依次进行差额计算
    Collections.sort(balances, new Comparator<Balance>() {
      @Override
      public int compare(Balance b1, Balance b2) {
        try {
          if (b1.getStartDate().getTime() < b2.getStartDate().getTime()) {
            return -1;
          } else if (b1.getStartDate().getTime() > b2.getStartDate().getTime()) {
            return 1;
          } else {
            return 0;
          }
        } catch (Exception e) {
          // A comparison that throws, for example on a missing start date, is logged and treated
          // as equal so the sort can finish.
          LOGGER.info("error:", e);
          return 0;
        }
      }
    });
  }

  /**
   * 批量锁
   *
   * @param latKeys        需要加锁的业务数据
   * @param successLatKeys 加锁成功的业务数据
   * @param failedLatKeys  加锁失败的业务数据
   */
  private void batchLock(Set<String> latKeys, Set<String> successLatKeys,
      Set<String> failedLatKeys) {
    // Every key is requested in one batch call. Keys reported true go to successLatKeys, and keys
    // reported with any other value go to failedLatKeys. Any exception is logged and rethrown.
    try {
      List<String> latKeyList = new ArrayList<>(latKeys.size());
      latKeyList.addAll(latKeys);
      Map<String, Boolean> lockResultMap =
          MutexServiceHelper.batchRequest(latKeyList, "fi-cas-business", "balanceCalculate");
      Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, Boolean> next = iterator.next();
        String key = next.getKey();
        if (Boolean.TRUE.equals(next.getValue())) {
          successLatKeys.add(key);
        } else {
          failedLatKeys.add(key);
        }
      }
      // A failed lock is only logged here; calculateData skips those keys instead of aborting.
      if (failedLatKeys != null && failedLatKeys.size() > 0) {
        LOGGER.info(
            ResManager.loadKDString(String.format("加锁：余额维度信息（组织_账户_币种）“ %s”" + " 已被锁定，请稍后再试。",
                failedLatKeys), "AbstractCalculateBalance_0", "fi-cas-business", new Object[0]));
      }
    } catch (Exception e) {
      LOGGER.error("to get lock Exception is:", e);
      throw e;
    }
  }

  /**
   * 批量释放锁
   *
   * @param successLatKeys 加锁成功、需要释放的维度键
   */
  private void batchRelease(Set<String> successLatKeys) {
    // Releases only the keys locked in this run. Any failure becomes a KDBizException.
    try {
      if (successLatKeys.size() == 0) {
        return;
      }
      List<String> keys = new ArrayList<>(successLatKeys.size());
      keys.addAll(successLatKeys);
      LOGGER.info("释放锁：余额维度信息(组织_账户_币种)：{}", successLatKeys);
      Map<String, Boolean> releaseResultMap =
          MutexServiceHelper.batchRelease(keys, "fi-cas-business", "balanceCalculate");
      LOGGER.info("释放锁：余额维度信息(组织_账户_币种)结果集信息: {}",
          SerializationUtils.toJsonString(releaseResultMap));
    } catch (Exception e) {
      LOGGER.error(e);
      throw new KDBizException(
          ResManager.loadKDString("释放锁：余额维度信息（组织_账户_币种）结果：失败。",
              "AbstractCalculateBalance_3", "fi-cas-business", new Object[0]));
    }
  }

  /**
   * 计算年借，年贷
   *
   * @param balance 当前期数据
   */
  protected void addFieldValue(Balance balance) {
    // 重设期初操作时不重新计算
    if (FromType.RESET.getValue().equals(operationType)) {
      return;
    }
    // 期初余额
    BigDecimal iniBalance = balance.getMonthStart();
    // 年累计借方
    BigDecimal yearDebit = balance.getYearDebit();
    // 年累计贷方
    BigDecimal yearCredit = balance.getYearCredit();
    // 借贷方向
    boolean isSate = balance.isState();
    // Example with state true: opening 1000, yearly debit 300 and yearly credit 200 give a year
    // start of 1100, receipts of 200 and payments of 300. With state false the debit and credit
    // roles are swapped.
    if (isSate) {
      BigDecimal yearStart = iniBalance.subtract(yearCredit).add(yearDebit);
      balance.setYearStart(yearStart);
      balance.setYearBalance(iniBalance);
      balance.setYearRecAmount(yearCredit);
      balance.setYearPayAmount(yearDebit);
    } else {
      BigDecimal yearStart = iniBalance.subtract(yearDebit).add(yearCredit);
      balance.setYearStart(yearStart);
      balance.setYearBalance(iniBalance);
      balance.setYearRecAmount(yearDebit);
      balance.setYearPayAmount(yearCredit);
    }
  }

  @Override
  public void setOperationType(String operationType) {
    this.operationType = operationType;
  }

  /**
   * 数据源中不存在该业务维度时保存数据
   *
   * @param balance 当前期数据
   * @param sourceBalanceData 数据源中的数据
   * @param balanceData 业务数据
   * @throws Exception 异常
   */
  protected abstract void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData,
      BalanceData balanceData) throws Exception;

  /**
   * Returns the change in closing balance caused by the update, and updateBalance shifts every
   * later stored period by that amount.
   */
  protected abstract BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance)
      throws Exception;
}
