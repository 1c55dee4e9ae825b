/*
 * Holds one snapshot of a handheld device's readings (position, fix quality, satellite count,
 * accelerometer and gyroscope axes, laser range and battery) as public fields, with a getter and
 * setter for each. It implements Parcelable so a snapshot can cross process boundaries or be
 * copied. writeToParcel and the Parcel constructor must handle the fields in the same order and
 * with the same types, because a Parcel stores no field names. GattDevice depends on that round
 * trip: it copies the current snapshot through a Parcel, applies a new frame to the copy, and
 * swaps the copy in only if the whole frame parsed.
 */
package com.lanlanix.whand;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息封装类 实现Parcelable 可序列化 可进程间传递
 */
public class WHandInfo implements Parcelable {

    /**
     * 纬度 单位 °
     */
    public double latitude;
    /**
     * 经度 单位 °
     */
    public double longitude;
    /**
     * 高度
     */
    public double altitude;
    /**
     * 高度精度
     */
    public double altitudeErr;
    /**
     * 可用的卫星数
     */
    public int gpsNum;
    /**
     * 定位精度类型
     */
    public int rtkType;
    /**
     * 平面精度
     */
    public int accuracyFlat;
    /**
     * 高度精度
     */
    public int accuracyAlt;
    /**
     * X轴加速度
     */
    public long accelerationX;
    /**
     * Y轴加速度
     */
    public long accelerationY;
    /**
     * Z轴加速度
     */
    public long accelerationZ;
    /**
     * X轴陀螺仪
     */
    public long spinX;
    /**
     * Y轴陀螺仪
     */
    public long spinY;
    /**
     * Z轴陀螺仪
     */
    public long spinZ;
    /**
     * 激光测距距离
     */
    public int laserDistance;
    /**
     * 激光测距加速度
     */
    public int accelerationLaser;
    /**
     * 设备电池电量
     */
    public int power;

    /**
     * Leaves every field at zero. GattDevice starts from such an empty snapshot before the first
     * frame arrives, so values a frame never sets stay 0.
     */
    public WHandInfo() {}

    /**
     * 从序列化后的对象中创建原始对象
     */
    public WHandInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes: four doubles, four ints, six longs,
        // then three ints. Swapping two reads of the same type would silently exchange their
        // values. Adding a field means adding it at the same position in both methods.
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.altitude = in.readDouble();
        this.altitudeErr = in.readDouble();
        this.gpsNum = in.readInt();
        this.rtkType = in.readInt();
        this.accuracyFlat = in.readInt();
        this.accuracyAlt = in.readInt();
        this.accelerationX = in.readLong();
        this.accelerationY = in.readLong();
        this.accelerationZ = in.readLong();
        this.spinX = in.readLong();
        this.spinY = in.readLong();
        this.spinZ = in.readLong();
        this.laserDistance = in.readInt();
        this.accelerationLaser = in.readInt();
        this.power = in.readInt();
    }

    /**
     * 纬度 单位 °
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * 纬度 单位 °
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * 经度 单位 °
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * 经度 单位 °
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * 高度
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * 高度
     */
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * 高度精度
     */
    public double getAltitudeErr() {
        return altitudeErr;
    }

    /**
     * 高度精度
     */
    public void setAltitudeErr(double altitudeErr) {
        this.altitudeErr = altitudeErr;
    }

    /**
     * 可用的卫星数
     */
    public int getGpsNum() {
        return gpsNum;
    }

    /**
     * 可用的卫星数
     */
    public void setGpsNum(int gpsNum) {
        this.gpsNum = gpsNum;
    }

    /**
     * 定位精度类型
     */
    public int getRtkType() {
        return rtkType;
    }

    /**
     * 定位精度类型
     */
    public void setRtkType(int rtkType) {
        this.rtkType = rtkType;
    }

    /**
     * 平面精度
     */
    public int getAccuracyFlat() {
        return accuracyFlat;
    }

    /**
     * 平面精度
     */
    public void setAccuracyFlat(int accuracyFlat) {
        this.accuracyFlat = accuracyFlat;
    }

    /**
     * 高度精度
     */
    public int getAccuracyAlt() {
        return accuracyAlt;
    }

    /**
     * 高度精度
     */
    public void setAccuracyAlt(int accuracyAlt) {
        this.accuracyAlt = accuracyAlt;
    }

    /**
     * X轴加速度
     */
    public long getAccelerationX() {
        return accelerationX;
    }

    /**
     * X轴加速度
     */
    public void setAccelerationX(long accelerationX) {
        this.accelerationX = accelerationX;
    }

    /**
     * Y轴加速度
     */
    public long getAccelerationY() {
        return accelerationY;
    }

    /**
     * Y轴加速度
     */
    public void setAccelerationY(long accelerationY) {
        this.accelerationY = accelerationY;
    }

    /**
     * Z轴加速度
     */
    public long getAccelerationZ() {
        return accelerationZ;
    }

    /**
     * Z轴加速度
     */
    public void setAccelerationZ(long accelerationZ) {
        this.accelerationZ = accelerationZ;
    }

    /**
     * X轴陀螺仪
     */
    public long getSpinX() {
        return spinX;
    }

    /**
     * X轴陀螺仪
     */
    public void setSpinX(long spinX) {
        this.spinX = spinX;
    }

    /**
     * Y轴陀螺仪
     */
    public long getSpinY() {
        return spinY;
    }

    /**
     * Y轴陀螺仪
     */
    public void setSpinY(long spinY) {
        this.spinY = spinY;
    }

    /**
     * Z轴陀螺仪
     */
    public long getSpinZ() {
        return spinZ;
    }

    /**
     * Z轴陀螺仪
     */
    public void setSpinZ(long spinZ) {
        this.spinZ = spinZ;
    }

    /**
     * 激光测距距离
     */
    public int getLaserDistance() {
        return laserDistance;
    }

    /**
     * 激光测距距离
     */
    public void setLaserDistance(int laserDistance) {
        this.laserDistance = laserDistance;
    }

    /**
     * 激光测距加速度
     */
    public int getAccelerationLaser() {
        return accelerationLaser;
    }

    /**
     * 激光测距加速度
     */
    public void setAccelerationLaser(int accelerationLaser) {
        this.accelerationLaser = accelerationLaser;
    }

    /**
     * 设备电池电量
     */
    public int getPower() {
        return power;
    }

    /**
     * 设备电池电量
     */
    public void setPower(int power) {
        this.power = power;
    }

    /**
     * Android uses this to rebuild a WHandInfo from a Parcel. GattDevice also calls
     * createFromParcel directly to make an independent copy of the current snapshot.
     */
    public static final Creator<WHandInfo> CREATOR = new Creator<WHandInfo>() {
        @Override
        public WHandInfo createFromParcel(Parcel source) {
            return new WHandInfo(source);
        }

        @Override
        public WHandInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null; the framework fills the
            // slots afterwards.
            return new WHandInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcelled content holds no file descriptors, which fits because every
        // field is a primitive.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract the Parcel constructor reads back. Latitude and longitude
        // are written as already-converted decimal degrees, not as the raw NMEA values.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeDouble(altitudeErr);
        dest.writeInt(gpsNum);
        dest.writeInt(rtkType);
        dest.writeInt(accuracyFlat);
        dest.writeInt(accuracyAlt);
        dest.writeLong(accelerationX);
        dest.writeLong(accelerationY);
        dest.writeLong(accelerationZ);
        dest.writeLong(spinX);
        dest.writeLong(spinY);
        dest.writeLong(spinZ);
        dest.writeInt(laserDistance);
        dest.writeInt(accelerationLaser);
        dest.writeInt(power);
    }

    @Override
    public String toString() {
        // Lists every field by name. GattDevice logs this after each accepted update, so a field
        // missing here would be missing from those logs.
        return "WHandInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", altitudeErr=" + altitudeErr +
                ", gpsNum=" + gpsNum +
                ", rtkType=" + rtkType +
                ", accuracyFlat=" + accuracyFlat +
                ", accuracyAlt=" + accuracyAlt +
                ", accelerationX=" + accelerationX +
                ", accelerationY=" + accelerationY +
                ", accelerationZ=" + accelerationZ +
                ", spinX=" + spinX +
                ", spinY=" + spinY +
                ", spinZ=" + spinZ +
                ", laserDistance=" + laserDistance +
                ", accelerationLaser=" + accelerationLaser +
                ", power=" + power +
                '}';
    }

}
