package com.garrevel.cnative.core.protocol;

import com.garrevel.cnative.core.model.Xm1Frame;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 解析 XM1 逗号分隔数据帧：XM1,类型,KEY:VALUE,...
 *
 * <p>未知类型按 FULL 处理，帧类型另以 PACKET_TYPE 存入字段表。
 */
public final class Xm1Parser {
    private Xm1Parser() {
    }

    public static Xm1Frame parse(String rawText) {
        String text = rawText == null ? "" : rawText.replace("\u0000", "").trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Notify 数据为空");
        int start = text.indexOf("XM1,");
        if (start > 0) text = text.substring(start);
        String[] parts = text.split(",");
        if (parts.length < 2 || !"XM1".equalsIgnoreCase(parts[0].trim())) {
            throw new IllegalArgumentException("不是 XM1 数据帧");
        }
        String type = parts[1].trim().toUpperCase(Locale.ROOT);
        if (!type.matches("HW|SYS|PORT|CELL|FULL")) type = "FULL";
        Map<String, String> map = new LinkedHashMap<>();
        map.put("PACKET_TYPE", type);
        for (int i = 2; i < parts.length; i++) {
            String one = parts[i].trim();
            if (one.isEmpty()) continue;
            int idx = one.indexOf(':');
            if (idx <= 0) continue;
            String key = one.substring(0, idx).trim().toUpperCase(Locale.ROOT);
            String value = one.substring(idx + 1).trim();
            if (!key.isEmpty() && !value.isEmpty()) map.put(key, value);
        }
        return new Xm1Frame(type, text, System.currentTimeMillis(), map);
    }
}
