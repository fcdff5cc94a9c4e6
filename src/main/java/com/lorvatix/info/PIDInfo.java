package com.lorvatix.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 车辆数据包
 *
 */

public class PIDInfo implements Serializable {
    /**
     * 诊断协议
     */
    public String diagnoseProtocol;
    /**
     * PID接收数量
     */
    public int pidNumber;
    /**
     * PID接收数据类型
     */
    public List<String> pids = new ArrayList<String>();
    /**
     * PID接收数据
     */
    public List<String> pidVlaues = new ArrayList<String>();
    /**
     * 计算负荷值（计算负荷/理论负荷）
     */
    public String calculatedLoadValue = "";
    /**
     * 引擎冷却液温度（温度传感器的单位为摄氏度，数据直接转换成10进制数即可）
     */
    public String engineCoolantTemperature = "";
    /**
     * 短期燃油调整（一缸以及第三缸）－－－百分比
     */
    public String shortTermFuelTrimBank1AndBank3 = "";
    /**
     * 长期燃油调整（一缸以及第三缸）－－－百分比
     */
    public String longTermFuelTrimBank1AndBank3 = "";
    /**
     * 短期燃油调整（二缸以及第四缸）－－－百分比
     */
    public String shortTermFuelTrimBank2AndBank4 = "";
    /**
     * 长期燃油调整（二缸以及第四缸）－－－百分比
     */
    public String longTermFuelTrimBank2AndBank4 = "";
    /**
     * 燃油分配管压力
     */
    public String fuelRailPressure = "";
    /**
     * 进气歧管绝对压力
     */
    public String intakeManifoldAbsolutePressure = "";
    /**
     * 引擎转速（换算成10进制除4即可换算成实际值）
     */
    public String engineRPM = "";
    /**
     * 车辆速度
     */
    public String vehicleSpeed = "";
    /**
     * 一缸的点火提前角
     */
    public String ignitionTimingAdvanceFor1Cylinder = "";
    /**
     * 进气温度
     */
    public String intakeAirTemperature = "";
    /**
     * 流量传感器测量的空气流量
     */
    public String airFlowRateFromMassAirFlowSensor = "";
    /**
     * 绝对油门位置
     */
    public String absoluteThrottlePosition = "";
    /**
     * 辅助气门状态
     */
    public String commandedSecondaryAirStatus = "";
    /**
     * 当前氧浓度传感器所处的位置
     */
    public String locationOfOxygenSensors = "";
    /**
     * 按照OBD的哪个标准设计的汽车
     */
    public String OBDrequirements = "";
    /**
     * 启动过后经过的时间
     */
    public String timeSinceEngineStart = "";
    /**
     * 当发生MIL以后车所经过的距离
     */
    public String distanceTraveledWhileMILisActivated = "";
    /**
     * 预置蒸发（锁住为0，或者逐渐增大）百分比
     */
    public String commandedEvaporativePurge = "";
    /**
     * 输入燃油液面高度百分比
     */
    public String fuelLevelInput = "";
    /**
     * 清楚故障码之后的预热次数
     */
    public String numberOfWarmUpsSinceDTCsCleared = "";
    /**
     * 清除故障码之后所经过的路程
     */
    public String distanceTraveledSinceDTCsCleared = "";
    /**
     * 系统蒸气压力
     */
    public String evapSystemVaporPressure = "";
    /**
     * 大气压
     */
    public String barometricPressure = "";
    /**
     * 第一列第一个三元催化器的催化器温度
     */
    public String catalystTemperatureBank1Sensor1B1S1 = "";
    /**
     * 第二列第一个三元催化器的催化器温度
     */
    public String catalystTemperatureBank2Sensor1B2S1 = "";
    /**
     * 控制模块电压
     */
    public String controlModuleVoltage = "";
    /**
     * 绝对负荷值
     */
    public String absoluteLoadValue = "";
    /**
     * 燃料和空气指令配比
     */
    public String fuelAirCommandedEquivalenceRatio = "";
    /**
     * 相对节气门位置（百分比）
     */
    public String relativeThrottlePosition = "";
    /**
     * 环境空气温度
     */
    public String ambientAirTemperature = "";
    /**
     * 绝对节气门位置B（百分比）
     */
    public String absoluteThrottlePositionB = "";
    /**
     * 加速器踏板位置D（百分比）
     */
    public String acceleratorPedalPositionD = "";
    /**
     * 加速器踏板位置E（百分比）
     */
    public String acceleratorPedalPositionE = "";
    /**
     * 燃料酒精百分比
     */
    public String alcoholFuelPercentage = "";
    /**
     * 基于车轮的车辆速度
     */
    public String wheelBasedVehicleSpeed = "";
    /**
     * 总车辆距离
     */
    public String totalVehicleDistance = "";
    /**
     * 高分辨率总车辆距离
     */
    public String highResolutionTotalVehicleDistance = "";
    /**
     * 引擎总小时数
     */
    public String engineTotalHoursOfOperation = "";
    /**
     * 巡航控制设置速度
     */
    public String cruiseControlSetSpeed = "";
    /**
     * 当前速度时引擎负荷百分比
     */
    public String enginePercentLoadAtCurrentSpeed = "";
    /**
     * 引擎机油压力
     */
    public String engineOilPressure = "";
    /**
     * 引擎曲轴箱压力
     */
    public String engineCrankcasePressure = "";
    /**
     * 引擎进气歧管1压力
     */
    public String engineIntakeManifold1Pressure = "";
    /**
     * 引擎进气歧管1温度
     */
    public String engineIntakeManifold1Temperature = "";
    /**
     * 发动机冷却水温度
     */
    public String engineCoolantTemperature1 = "";
    /**
     * 引擎冷却液液位
     */
    public String engineCoolantLevel = "";
    /**
     * 引擎进气空气流量
     */
    public String engineInletAirMassFlowRate = "";
    /**
     * 引擎燃料温度
     */
    public String engineFuelTemperature1 = "";
    /**
     * 引擎机油温度
     */
    public String engineOilTemperature1 = "";
    /**
     * 引擎耗油量
     */
    public String engineTripFuel = "";
    /**
     * 引擎燃料消耗率
     */
    public String engineFuelRate = "";
    /**
     * 引擎瞬时燃油经济性
     */
    public String engineInstantaneousFuelEconomy = "";
    /**
     * 引擎平均燃油经济性
     */
    public String engineAverageFuelEconomy = "";
    /**
     * 引擎速度
     */
    public String engineSpeed = "";
    /**
     * 发动机怠速消耗总汽油量
     */
    public String engineTotalIdleFuelUsed = "";
    /**
     * 行程距离
     */
    public String tripDistance = "";
    /**
     * 发动机总旋转量
     */
    public String engineTotalRevolutions = "";
    /**
     * 发动机消耗总汽油量
     */
    public String engineTotalFuelUsed = "";
    /**
     * 发动机预期工作转速
     */
    public String engineDesiredOperatingSpeed = "";
    /**
     * 引擎工作模式（巡航模式）
     */
    public String cruiseControlStates = "";
    /**
     * 定速系统
     */
    public String cruiseControlEnableSwitch = "";
    /**
     * 定速系统加速
     */
    public String cruiseControlAccelerateSwitch = "";
    /**
     * 高精度行程距离
     */
    public String highResolutionTripDistance = "";
    /**
     * 动力输出状态
     */
    public String PTOState = "";
    /**
     * 行程燃料输送量
     */
    public String tripDriveFuelUsed = "";
    /**
     * 行程动力输出调节器运动燃料消耗量
     */
    public String tripPTOGovernorMovingFuelUsed = "";
    /**
     * 行程动力输出调节器静止燃料消耗量
     */
    public String tripPTOGovernorNonMovingFuelUsed = "";
    /**
     * 行程车辆怠速燃料消耗量
     */
    public String tripVehicleIdleFuelUsed = "";
    /**
     * 行程巡航燃料消耗量
     */
    public String tripCruiseFuelUsed = "";
    /**
     * 行程输送燃料效益
     */
    public String tripDriveFuelEconomy = "";
    /**
     * 总的从引擎到动力输出调节器燃料消耗量
     */
    public String totalEnginePTOGovernorFuelUsed = "";
    /**
     * 行程平均燃料消耗率
     */
    public String tripAverageFuelRate = "";
}
