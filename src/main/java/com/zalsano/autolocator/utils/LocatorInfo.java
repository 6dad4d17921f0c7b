/*
 * Holds one locator record: stored and current coordinates, parking and alert times, on/off
 * switches, and display and state values. It is Parcelable, with writeToParcel and readFromParcel
 * walking the fields in one fixed order. It is also Serializable, through Java's default field
 * serialization. The parking time is written only while parked is true, and the alert time and
 * countdown only while alert is true, so each flag byte comes right before the values it guards.
 * copy() fills another instance field by field and gives it fresh Date objects instead of sharing
 * this one's.
 */
package com.zalsano.autolocator.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class LocatorInfo implements Serializable,Parcelable {
/**
 * 地址
 */
	private String address;
/**
 * 是否开启智能报警
 */
	private boolean alert;
/**
 * 报警倒计时
 */
	private long alert_countdown_tick;
/**
 * 是否已签到
 */
	private boolean checkin;
/**
 * 纬度
 */
	private double lat;
/**
 * 经度
 */
	private double lng;
/**
 * 定位标志
 */
	private boolean locator;
/**
 * 车牌号
 */
	private String name;
/**
 * 停车状态
 */
	private boolean parked;
/**
 * 停车时间
 */
	private Date parked_time = new Date();
/**
 * 智能报警时间
 */
	private Date set_alert_time = new Date();

	/**
	 * 智能报警开关
	 */
	private boolean alert_switch = true;
	/**
	 * 推送通知开关
	 */
	private boolean notify_switch = true;
	/**
	 * 显示得的单位
	 */
	private int distance_unit = 1;
	/**
	 * 当前所处纬度
	 */
	private double now_lat;
	/**
	 * 当前所处经度
	 */
	private double now_lng;
	/**
	 * 当前区域定位范围
	 */
	private int now_radius;
	/**
	 * 版本号
	 */
	private int version = 4065;
	/**
	 * 是否绑定手机号
	 */
	private boolean binding;
	/**
	 * online
	 */
	private boolean isOnline;
	/**
	 * 停车图片
	 */
	private String  locator_pic;
	/**
	 * distance
	 */
	private long distance;
	/**
	 * 定位状态 used now
	 */
	private int locator_state;
	/**
	 * 实时定位状态 used next
	 */
	private int now_locator_state;

	/**
	 * 实例化
	 */
	public LocatorInfo() {
		super();
	}

	/**
	 * Field initializers run before this body, so version starts at 4065 before the parcel
	 * overwrites it. A record read while its parked or alert flag is false keeps the Date created
	 * at construction time for that field.
	 */
	protected LocatorInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Android uses this to rebuild a LocatorInfo from a Parcel, for example from intent extras.
	 * Each instance is read back through the protected constructor.
	 */
	public static final Creator<LocatorInfo> CREATOR = new Creator<LocatorInfo>() {
		@Override
		public LocatorInfo createFromParcel(Parcel in) {
			return new LocatorInfo(in);
		}

		@Override
		public LocatorInfo[] newArray(int size) {
			// Returns an array of nulls of the requested size.
			return new LocatorInfo[size];
		}
	};

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isAlert() {
		return alert;
	}

	public void setAlert(boolean alert) {
		this.alert = alert;
	}

	public long getAlert_countdown_tick() {
		return alert_countdown_tick;
	}

	public void setAlert_countdown_tick(long alert_countdown_tick) {
		this.alert_countdown_tick = alert_countdown_tick;
	}

	public boolean isCheckin() {
		return checkin;
	}

	public void setCheckin(boolean checkin) {
		this.checkin = checkin;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public boolean isLocator() {
		return locator;
	}

	public void setLocator(boolean locator) {
		this.locator = locator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isParked() {
		return parked;
	}

	public void setParked(boolean parked) {
		this.parked = parked;
	}

	public Date getParked_time() {
		return parked_time;
	}

	public void setParked_time(Date parked_time) {
		this.parked_time = parked_time;
	}

	public Date getSet_alert_time() {
		return set_alert_time;
	}

	public void setSet_alert_time(Date set_alert_time) {
		this.set_alert_time = set_alert_time;
	}

	public boolean isAlert_switch() {
		return alert_switch;
	}

	public void setAlert_switch(boolean alert_switch) {
		this.alert_switch = alert_switch;
	}

	public int getDistance_unit() {
		return distance_unit;
	}

	public void setDistance_unit(int distance_unit) {
		this.distance_unit = distance_unit;
	}

	public boolean isNotify_switch() {
		return notify_switch;
	}

	public void setNotify_switch(boolean notify_switch) {
		this.notify_switch = notify_switch;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isBinding() {
		return binding;
	}

	public void setBinding(boolean binding) {
		this.binding = binding;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean online) {
		isOnline = online;
	}

	public double getNow_lat() {
		return now_lat;
	}

	public void setNow_lat(double now_lat) {
		this.now_lat = now_lat;
	}

	public double getNow_lng() {
		return now_lng;
	}

	public void setNow_lng(double now_lng) {
		this.now_lng = now_lng;
	}

	public int getNow_radius() {
		return now_radius;
	}

	public void setNow_radius(int now_radius) {
		this.now_radius = now_radius;
	}

	public String getLocator_pic() {
		return locator_pic;
	}

	public void setLocator_pic(String locator_pic) {
		this.locator_pic = locator_pic;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public int getLocator_state() {
		return locator_state;
	}

	public void setLocator_state(int locator_state) {
		this.locator_state = locator_state;
	}

	public int getNow_locator_state() {
		return now_locator_state;
	}

	public void setNow_locator_state(int now_locator_state) {
		this.now_locator_state = now_locator_state;
	}

	@Override
	public int describeContents() {
		// 0, because writeToParcel writes no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Version goes first and is read back first. Parcel stores no field names, so every later
		// write must match readFromParcel line for line in type and order.
		parcel.writeInt(this.getVersion());
		parcel.writeByte((byte) (this.isCheckin() ? 1 : 0));
		parcel.writeByte((byte) (this.isAlert_switch() ? 1 : 0));
		parcel.writeByte((byte) (this.isNotify_switch() ? 1 : 0));
		parcel.writeInt(this.getDistance_unit());
		parcel.writeByte((byte) (this.isOnline() ? 1 : 0));
		parcel.writeByte((byte) (this.isBinding() ? 1 : 0));
		parcel.writeString(this.getName());
		parcel.writeString(this.getAddress());
		parcel.writeDouble(this.getNow_lat());
		parcel.writeDouble(this.getNow_lng());
		// Worked case: parked=false writes the single byte 0 and no time, so the next value is the
		// locator byte. parked=true writes byte 1 followed by the time as a long of milliseconds.
		parcel.writeByte((byte) (this.isParked() ? 1 : 0));
		if(this.isParked()){
			// While parked is true, parked_time must be non-null, or getTime() throws here.
			parcel.writeLong(this.getParked_time().getTime());
		}
		parcel.writeByte((byte) (this.isLocator() ? 1 : 0));
		parcel.writeDouble(this.getLat());
		parcel.writeDouble(this.getLng());
		parcel.writeByte((byte) (this.isAlert() ? 1 : 0));
		// The same rule applies as for parked: the alert time and then the countdown follow only a
		// 1 byte, and set_alert_time must be non-null.
		if(this.isAlert()){
			parcel.writeLong(this.getSet_alert_time().getTime());
			parcel.writeLong(this.getAlert_countdown_tick());
		}
		// writeString accepts null and readString returns it as null, so an unset picture path
		// survives the round trip.
		parcel.writeString(this.getLocator_pic());
		parcel.writeLong(this.getDistance());
		parcel.writeInt(this.getLocator_state());
		// now_radius is written after locator_state here, not next to the coordinates as in
		// copy(). Only the order shared with readFromParcel matters.
		parcel.writeInt(this.getNow_radius());
		parcel.writeInt(this.getNow_locator_state());
	}


	public void readFromParcel(Parcel in) {
		// Each boolean comes back true only for byte 1, and any other byte reads as false.
		this.setVersion(in.readInt());
		this.setCheckin(in.readByte() == 1 ? true : false);
		this.setAlert_switch(in.readByte() == 1 ? true : false);
		this.setNotify_switch(in.readByte() == 1 ? true : false);
		this.setDistance_unit(in.readInt());
		this.setOnline(in.readByte() == 1 ? true : false);
		this.setBinding(in.readByte() == 1 ? true : false);
		this.setName(in.readString());
		this.setAddress(in.readString());
		this.setNow_lat(in.readDouble());
		this.setNow_lng(in.readDouble());
		this.setParked(in.readByte() == 1 ? true : false);
		// The flag just read decides whether a time follows, mirroring the write side. A parcel
		// written with any other layout shifts every later value.
		if(this.isParked()){
			this.setParked_time(new Date(in.readLong()));
		}
		this.setLocator(in.readByte() == 1 ? true : false);
		this.setLat(in.readDouble());
		this.setLng(in.readDouble());
		this.setAlert(in.readByte() == 1 ? true : false);
		if(this.isAlert()){
			this.setSet_alert_time(new Date(in.readLong()));
			this.setAlert_countdown_tick(in.readLong());
		}
		this.setLocator_pic(in.readString());
		this.setDistance(in.readLong());
		this.setLocator_state(in.readInt());
		this.setNow_radius(in.readInt());
		this.setNow_locator_state(in.readInt());
	}

	/**
	 * copy to
	 * @param info
	 */
	public void copy(LocatorInfo info){
		// Overwrites the target's fields from this one, so info must be non-null. When this record
		// is not parked, the target's parked_time is left as it was, and likewise its alert time
		// and countdown when alert is false. Apart from that, the fields copied and their
		// conditions match the parcel round trip.
		info.setVersion(this.getVersion());
		info.setCheckin(this.isCheckin());
		info.setAlert_switch(this.isAlert_switch());
		info.setNotify_switch(this.isNotify_switch());
		info.setDistance_unit(this.getDistance_unit());
		info.setOnline(this.isOnline());
		info.setBinding(this.isBinding());
		info.setName(this.getName());
		info.setAddress(this.getAddress());
		info.setNow_lat(this.getNow_lat());
		info.setNow_lng(this.getNow_lng());
		info.setNow_radius(this.getNow_radius());
		info.setParked(this.isParked());
		if(this.isParked())
			info.setParked_time(new Date(this.getParked_time().getTime()));
		info.setLocator(this.isLocator());
		info.setLat(this.getLat());
		info.setLng(this.getLng());
		info.setAlert(this.isAlert());
		if(this.isAlert()){
			info.setSet_alert_time(new Date(this.getSet_alert_time().getTime()));
			info.setAlert_countdown_tick(this.getAlert_countdown_tick());
		}
		// Strings are shared by reference, which is enough because String is immutable.
		info.setLocator_pic(this.getLocator_pic());
		info.setDistance(this.getDistance());
		info.setLocator_state(this.getLocator_state());
		info.setNow_locator_state(this.getNow_locator_state());
	}
}
