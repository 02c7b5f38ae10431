package com.huawei.us.common.regexfuzzer.expressions;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;

import java.util.Set;

public interface Expression {

    // 当前匹配情况的不同枚举结果
    enum Match {
        //匹配
        MATCH,
        //不匹配
        NO_MATCH,
        //超出范围
        OUT_OF_RANGE;
    }


    // 简化表达式
    Expression simplify();

    // 如果表达式没有匹配任何字符串，则为 true，否则为 false
    boolean isEmpty();

    // 字符 at 在位置 index 处是否与当前表达式匹配
    Match matchAt(int index, char at);

    // 返回当前表达式与另一表达式的交集
    Expression intersect(Expression other);

    // 按给定策略生成测试负载
    Payloads payloads(Strategy strategy);

    //包含此表达式支持的不同字符串长度的 Set。
    Set<Integer> lengthOptions();
}
