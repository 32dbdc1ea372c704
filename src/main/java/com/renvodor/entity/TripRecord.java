/*
 * Models one driving trip, with a Jackson name mapping and Serializable support, and derives its
 * fuel figures and score from the raw readings. The full-field constructor and the scoring
 * constructor both choose a fuel coefficient from Car.mDisplacement, multiply the fuel used by it
 * and price the result with Car.mFuelPrice. The scoring constructor also works out six subscores
 * and stores their sum in mScore. getScore recomputes mpg, optMPG and the subscores from the
 * current fields and returns the sum, so a record filled in field by field can be scored later.
 */
package com.renvodor.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Fuel figures are scaled by a coefficient fixed at construction; the no-arg constructor sets 1.0,
 * so a record filled in afterwards keeps its fuel figures as given.
 */
public class TripRecord implements Serializable {
    private static final long serialVersionUID = -9096498353392387715L;
    /**
     * Set once by each constructor; getScore reuses it to scale optGPH.
     */
    private float coefficient;
    
    // Trip数据
    // ==================================================================================================================
    public String username;
    // 行程Id
    public int tripID;
    // 是否基于MAP计算油耗，是的话油耗按排量系数修正
    public boolean isMapBased;

    /**
     * Jackson maps the JSON key trip_stamp to this field, not to tripStamp.
     */
    @JsonProperty("trip_stamp")    
    public long hardwareStamp;

    // 行程开始时间戳
    public long tripStamp;

    // 行程总时间
    public float duration;

    // 行程总里程
    public float distance;

    // 全程用油量
    public float gallon;
    
    // 油费
    public float cost;

    // 平均电压
    public float avgVoltage;

    // 平均冷却液温度
    public float avgECT;

    // 全程最佳RPM
    public float optRPM;

    // 全程最佳VSS
    public float optVSS;

    // 全程最佳MPG
    public float optMPG;

    // 全程最佳GPH
    public float optGPH;

    // 全程最高时速
    public float maxVSS;

    // 全程怠速时长
    public float idleDuration;

    // 急加速次数的统计
    public int acc1;
    public int acc2;
    public int acc3;

    // 急减速次数的统计
    public int dec1;
    public int dec2;
    public int dec3;

    // 汽车故障码
    public String dtc;

    // 全程油耗
    public float gph;

    // 全程平均速度
    public float vss;

    // 全程平均转速
    public float rpm;

    // 全程平均电压
    public float vol;

    // 全程平均温度
    public float ect;

    // 全程平均百公里油耗
    public float mpg;

    // 怠速油耗
    public float idleGallon;

    // 行程评分构成
    public int timeScore;
    public int distScore;
    public int vssScore;
    public int accelScore;
    public int decelScore;
    public int idleScore;
    public int mScore;

    /**
     * Stays false for the two constructors that take readings; only the no-arg constructor sets it
     * true.
     */
    public boolean isDefault = false;    

    // ===================================================================================================================
    // 构造函数
    // ===================================================================================================================

    public TripRecord() {
        // Only this constructor gives ect and vol the value -10000; the full-field constructor
        // leaves both at 0.
        ect = -10000;
        vol = -10000;
        isDefault = true;
        this.coefficient = 1.0f;
    }

    // 构造函数
    public TripRecord(long hardwareStamp, long tripStamp, float duration, float distance,
            boolean isMapBased, float gallon, float avgVoltage, float avgECT, float optRPM,
            float optVSS, float optGPH, float maxVSS, float idleDuration, int acc1, int acc2,
            int acc3, int dec1, int dec2, int dec3, String dtc, float idleGallon) {

        this.hardwareStamp = hardwareStamp;
        this.tripStamp = tripStamp;
        this.duration = duration;
        this.distance = distance;
        this.isMapBased = isMapBased;
        this.gallon = gallon;
        this.avgVoltage = avgVoltage;
        this.avgECT = avgECT;
        this.optRPM = optRPM;
        this.optVSS = optVSS;
        this.optGPH = optGPH;
        this.maxVSS = maxVSS;
        this.idleDuration = idleDuration;
        this.acc1 = acc1;
        this.acc2 = acc2;
        this.acc3 = acc3;
        this.dec1 = dec1;
        this.dec2 = dec2;
        this.dec3 = dec3;
        this.dtc = dtc;
        this.idleGallon = idleGallon;

        // Copied at construction, so AppUser.login must run first for the record to carry the
        // current name.
        this.username = AppUser.mUsername;

        // 系数
        if (this.isMapBased) {
            // Car.mDisplacement 2.0 gives a MAP-based trip 0.8 × 2.0 = 1.6, so 3 units of fuel
            // become 4.8 and cost 4.8 × 7.86 = 37.728 at the default price. A displacement of zero
            // or less falls back to 1.6, and non-MAP trips use 1.0.
            if (Car.mDisplacement <= 0) {
                this.coefficient = 1.6f;
            } else {
                this.coefficient = 0.8f * Car.mDisplacement;
            }
        } else {
            this.coefficient = 1.0f;
        }

        // 修正油耗，乘以系数
        this.gallon = this.coefficient * gallon;
        
        // 计算油费
        this.cost = this.gallon * Car.mFuelPrice;

        // 最佳油耗也乘以系数，按最佳车速换算为百公里油耗
        if (optVSS > 0) {
            // Turns the best hourly rate into a per-distance figure: coefficient 1.6, optGPH 0.5
            // and optVSS 50 give 1.6 × 0.5 × 100 / 50 = 1.6. With no speed but a nonzero RPM the
            // scaled hourly rate is stored as is; with neither it is 0.
            this.optMPG = this.coefficient * optGPH * 100 / optVSS;
        } else if (optRPM > 0) {
            this.optMPG = this.coefficient * optGPH;
        } else {
            this.optMPG = 0;
        }
    }

    // 构造函数，同时计算行程评分
    public TripRecord(long tripStamp, boolean isMapBased, float duration, float distance,
            float gallon, float gph, float vol, float ect, float avgVoltage, float avgECT,
            float optRPM, float optVSS, float optGPH, float maxVSS, float idleDuration, int acc1,
            int acc2, int acc3, int dec1, int dec2, int dec3, float rpm, float vss) {

        // Leaves hardwareStamp, username, dtc and idleGallon at their defaults. Unlike the
        // full-field constructor, it sets gph, rpm, vss, vol and ect and computes the score.
        this.tripStamp = tripStamp;
        this.duration = duration;
        this.distance = distance;
        this.isMapBased = isMapBased;
        this.avgVoltage = avgVoltage;
        this.avgECT = avgECT;
        this.optRPM = optRPM;
        this.optVSS = optVSS;
        this.optGPH = optGPH;
        this.maxVSS = maxVSS;
        this.idleDuration = idleDuration;
        this.acc1 = acc1;
        this.acc2 = acc2;
        this.acc3 = acc3;
        this.dec1 = dec1;
        this.dec2 = dec2;
        this.dec3 = dec3;

        this.vol = vol;
        this.ect = ect;

        this.gph = gph;
        this.rpm = rpm;
        this.vss = vss;

        // 系数
        if (this.isMapBased) {
            // Same coefficient rule as the full-field constructor; the fuel and cost lines below
            // depend on it.
            if (Car.mDisplacement <= 0) {
                this.coefficient = 1.6f;
            } else {
                this.coefficient = 0.8f * Car.mDisplacement;
            }
        } else {
            this.coefficient = 1.0f;
        }

        // 修正油耗，乘以系数
        this.gallon = this.coefficient * gallon;
        
        // 计算油费
        cost = this.gallon * Car.mFuelPrice;

        // The gph argument is raw and is scaled once here, and this.gph must be scaled before mpg
        // reads it: gph 0.8, coefficient 1.6 and vss 40 give this.gph 1.28 and mpg 1.28 × 100 / 40
        // = 3.2. The rpm-only branch stores the scaled hourly rate in both fields.
        if (vss > 0) {
            this.gph = this.coefficient * gph;
            this.mpg = (this.gph * 100) / vss;
        } else if (rpm > 0) {
            this.mpg = this.coefficient * gph;
            this.gph = this.coefficient * gph;
        } else {
            this.mpg = 0;
            this.gph = 0;
        }

        if (optVSS > 0) {
            this.optMPG = this.coefficient * optGPH * 100 / optVSS;
        } else if (optRPM > 0) {
            this.optMPG = this.coefficient * optGPH;
        } else {
            this.optMPG = 0;
        }

        // Trip评分计算
        // ===================================================================================================
        // 按照行程时间计算分数，10-39分钟满分10分，不足10分钟按分钟数计分，40分钟起每分钟扣1分
        int min = (int) (duration / 60.0f);
        // min is whole minutes, truncated. 330 s gives 5 and a timeScore of 10 - (10 - 5) = 5;
        // 2700 s gives 45 and 10 - 5 = 5; 50 minutes or more scores 0.
        if (min < 10) {
            // 行程过短
            timeScore = 10 - (10 - min);
            if (timeScore < 0)
                timeScore = 0;
        } else if (min < 40) {
            // 行程10-40分钟之间给满分
            timeScore = 10;
        } else {
            // 超过40分钟，就开始逐渐扣分
            timeScore = 10 - (min - 40);
            if (timeScore < 0)
                timeScore = 0;
        }

        // 按照行程里程计算分数，5-49公里满分10分，不足5公里每少1公里扣2分，50公里起每公里扣1分
        int dis = (int) distance;
        // dis is truncated, so 3.9 counts as 3 and scores 10 - 2 × 2 = 6. 55 scores 10 - 5 = 5,
        // and both 0 and anything from 60 up score 0.
        if (dis < 5) {
            distScore = 10 - (5 - dis) * 2;
            if (distScore < 0)
                distScore = 0;
        } else if (dis < 50) {
            distScore = 10;
        } else {
            // 随着距离的增加，逐步扣分
            distScore = 10 - (dis - 50);
            if (distScore < 0)
                distScore = 0;
        }

        // 最大车速20分，最大车速不足平均车速1.5倍时满分，超出部分每0.1倍扣1分，逐步扣完
        if (maxVSS > 0 && duration - idleDuration > 0) {
            // Average speed leaves out idle time; with distance in km and duration in seconds it
            // is km/h. Example: 20 km over 1800 s with 200 s idle gives 72000 / 1600 = 45, and
            // maxVSS 90 makes times 2.0 and vssScore 20 - (int) 5.0 = 15. No maxVSS or no moving
            // time gives 0.
            double avgVss = distance * 3600.0 / (duration - idleDuration);
            double times = (maxVSS * 1.0) / avgVss;

            if (times < 1.5) {
                vssScore = 20;
            } else {
                vssScore = 20 - (int) ((times - 1.5) * 10);

                if (vssScore < 0)
                    vssScore = 0;
            }
        } else {
            vssScore = 0;
        }

        // 急加速评分：按每分钟的中度急加速次数和三倍的剧烈急加速次数扣分

        if (duration - idleDuration > 0) {
            // Each rate counts events per moving minute and is truncated on its own before the
            // subtraction. For example, 20 moderate and 5 severe events over 600 s give rates 2.0
            // and 0.5, so 20 - 2 - (int) 1.5 = 17.
            double accRate3 = (1.0 * acc3 * 60) / (duration - idleDuration);
            double accRate2 = (1.0 * acc2 * 60) / (duration - idleDuration);
            accelScore = 20 - (int) accRate2 - (int) (3 * accRate3);

            if (accelScore < 0)
                accelScore = 0;
        } else {
            accelScore = 0;
        }

        if (duration - idleDuration > 0) {
            // Same rule as acceleration, using dec2 and dec3; no moving time scores 0.
            double decRate3 = (1.0 * dec3 * 60) / (duration - idleDuration);
            double decRate2 = (1.0 * dec2 * 60) / (duration - idleDuration);
            decelScore = 20 - (int) decRate2 - (int) (3 * decRate3);

            if (decelScore < 0) {
                decelScore = 0;
            }
        } else {
            decelScore = 0;
        }

        // 怠速时间，按照10%比例为阀值，超过10%后，每1%扣除1分
        if (duration > 0) {
            // For example, 200 s idle out of 1800 s is 0.111, so 20 - (int) 1.11 = 19, and 30%
            // idle or more scores 0. A zero duration skips the division and gets full marks.
            double idle = idleDuration / duration;
            if (idle < 0.1) {
                idleScore = 20;
            } else {
                idleScore = 20 - (int) (100 * (idle - 0.1));
                if (idleScore < 0)
                    idleScore = 0;
            }
        } else {
            idleScore = 20;
        }

        // 分数合成
        mScore = timeScore + distScore + vssScore + accelScore + decelScore + idleScore;
    }
    
    // 重新计算油耗和评分，最佳油耗根据车排量修正
    public int getScore() {
        // Uses the stored gph as it is and scales only optGPH by coefficient. Overwrites mpg,
        // optMPG and every subscore field but returns the sum without writing mScore. The six
        // subscore maxima add up to 100.
        if (vss > 0) {
            // gph already holds the corrected figure (the scoring constructor corrects it), so it
            // is not scaled again here.
            this.mpg = (gph * 100) / vss;
        } else if (rpm > 0) {
            this.mpg = gph;
        } else {
            this.mpg = 0;
            this.gph = 0;
        }

        if (optVSS > 0) {
            this.optMPG = optGPH * coefficient * 100 / optVSS;
        } else if (optRPM > 0) {
            this.optMPG = optGPH * coefficient;
        } else {
            this.optMPG = 0;
        }

        // Trip评分计算
        // ===================================================================================================
        // 按照行程时间计算分数，10-39分钟满分10分，不足10分钟按分钟数计分，40分钟起每分钟扣1分
        int min = (int) (duration / 60.0f);
        // Applies the same time, distance, speed, acceleration, deceleration and idle rules as the
        // scoring constructor to the current field values.
        if (min < 10) {
            // 行程过短
            timeScore = 10 - (10 - min);
            if (timeScore < 0)
                timeScore = 0;
        } else if (min < 40) {
            // 行程10-40分钟之间给满分
            timeScore = 10;
        } else {
            // 超过40分钟，就开始逐渐扣分
            timeScore = 10 - (min - 40);
            if (timeScore < 0)
                timeScore = 0;
        }

        // 按照行程里程计算分数，5-49公里满分10分，不足5公里每少1公里扣2分，50公里起每公里扣1分
        int dis = (int) distance;
        if (dis < 5) {
            distScore = 10 - (5 - dis) * 2;
            if (distScore < 0)
                distScore = 0;
        } else if (dis < 50) {
            distScore = 10;
        } else {
            // 随着距离的增加，逐步扣分
            distScore = 10 - (dis - 50);
            if (distScore < 0)
                distScore = 0;
        }

        // 最大车速20分，最大车速不足平均车速1.5倍时满分，超出部分每0.1倍扣1分，逐步扣完
        if (maxVSS > 0 && duration - idleDuration > 0) {
            double avgVss = distance * 3600.0 / (duration - idleDuration);
            double times = (maxVSS * 1.0) / avgVss;

            if (times < 1.5) {
                vssScore = 20;
            } else {
                vssScore = 20 - (int) ((times - 1.5) * 10);

                if (vssScore < 0)
                    vssScore = 0;
            }
        } else {
            vssScore = 0;
        }

        // 急加速评分：按每分钟的中度急加速次数和三倍的剧烈急加速次数扣分

        if (duration - idleDuration > 0) {
            double accRate3 = (1.0 * acc3 * 60) / (duration - idleDuration);
            double accRate2 = (1.0 * acc2 * 60) / (duration - idleDuration);
            accelScore = 20 - (int) accRate2 - (int) (3 * accRate3);

            if (accelScore < 0)
                accelScore = 0;
        } else {
            accelScore = 0;
        }

        if (duration - idleDuration > 0) {
            double decRate3 = (1.0 * dec3 * 60) / (duration - idleDuration);
            double decRate2 = (1.0 * dec2 * 60) / (duration - idleDuration);
            decelScore = 20 - (int) decRate2 - (int) (3 * decRate3);

            if (decelScore < 0) {
                decelScore = 0;
            }
        } else {
            decelScore = 0;
        }

        // 怠速时间，按照10%比例为阀值，超过10%后，每1%扣除1分
        if (duration > 0) {
            double idle = idleDuration / duration;
            if (idle < 0.1) {
                idleScore = 20;
            } else {
                idleScore = 20 - (int) (100 * (idle - 0.1));
                if (idleScore < 0)
                    idleScore = 0;
            }
        } else {
            idleScore = 20;
        }

        // 分数合成
        
        return timeScore + distScore + vssScore + accelScore + decelScore + idleScore;
    }

    @Override
    public String toString() {
        // Space-separated in a fixed order and ends with labelled dtc= and ig= entries; gph, vss,
        // rpm, mpg and the scores are left out.
        String content = "";
        content += this.hardwareStamp + " ";
        content += this.tripStamp + " ";
        content += this.duration + " ";
        content += this.distance + " ";
        content += this.gallon + " ";

        content += this.avgVoltage + " ";
        content += this.avgECT + " ";
        content += this.optRPM + " ";
        content += this.optVSS + " ";
        content += this.optMPG + " ";

        content += this.maxVSS + " ";
        content += this.idleDuration + " ";

        content += this.acc1 + " ";
        content += this.acc2 + " ";
        content += this.acc3 + " ";

        content += this.dec1 + " ";
        content += this.dec2 + " ";
        content += this.dec3 + " ";

        content += "dtc=" + this.dtc + " ";
        content += "ig=" + this.idleGallon;

        return content;
    }
}
