/*
 * Lists the input devices attached to the box (remote, keyboard, gamepad, mouse ...) for the
 * settings screen: summary() is a one-line count with names for the log, describe() one block per
 * device with its id, vendor/product and what kind of input it gives.
 */
package com.c.launcher;

import android.view.InputDevice;

public final class InputDevices {

    private InputDevices() {}

    /** 例："3 个输入设备：gpio-keys, Remote, Mouse" */
    public static String summary() {
        int[] ids = InputDevice.getDeviceIds();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int id : ids) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            sb.append(n == 0 ? "" : ", ").append(d.getName());
            n++;
        }
        return n + " 个输入设备" + (n == 0 ? "" : "：" + sb);
    }

    /** 每个设备一段：名称、编号、厂商/产品号、输入类型 */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            sb.append(d.getName()).append(" (#").append(id).append(")\n");
            sb.append("  vendor ").append(hex(d.getVendorId()))
              .append(" / product ").append(hex(d.getProductId()))
              .append(d.isVirtual() ? " · virtual" : "").append('\n');
            sb.append("  ").append(kinds(d.getSources())).append('\n');
        }
        if (sb.length() == 0) sb.append("没有检测到输入设备\n");
        return sb.toString();
    }

    static String kinds(int sources) {
        StringBuilder sb = new StringBuilder();
        if (has(sources, InputDevice.SOURCE_DPAD)) sb.append("方向键 ");
        if (has(sources, InputDevice.SOURCE_KEYBOARD)) sb.append("按键 ");
        if (has(sources, InputDevice.SOURCE_GAMEPAD) || has(sources, InputDevice.SOURCE_JOYSTICK)) sb.append("手柄 ");
        if (has(sources, InputDevice.SOURCE_MOUSE)) sb.append("鼠标 ");
        if (has(sources, InputDevice.SOURCE_TOUCHSCREEN)) sb.append("触摸屏 ");
        if (has(sources, InputDevice.SOURCE_TOUCHPAD)) sb.append("触控板 ");
        return sb.length() == 0 ? "其它" : sb.toString().trim();
    }

    // SOURCE_* 值带有类别位，必须整组匹配
    private static boolean has(int sources, int src) {
        return (sources & src) == src;
    }

    private static String hex(int v) {
        return String.format("%04x", v);
    }
}
