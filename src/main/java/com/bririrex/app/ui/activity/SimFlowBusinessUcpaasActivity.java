package com.bririrex.app.ui.activity;

/**
 * 云之讯(Ucpaas)SIM卡的流量购买：与SimFlowBusinessActivity相同，套餐按设备SIM卡(extra_uuid、
 * extra_bssid)从服务器列出。
 */
public class SimFlowBusinessUcpaasActivity extends SimFlowBusinessActivity {
}
