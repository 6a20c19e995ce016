package com.fennolor.bi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolor.bi.model.UserDayLossBean;
import com.fennolor.bi.model.UserLossBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ComputeUtilTest {

    /**
     * UserThirdLoss's input: a server whose only creation row has a null userid counts 0 created users
     * (count(distinct userid)) but keeps that row among the users that did not come back. The rate is 0, as where
     * the jobs check the create count themselves, instead of a NumberFormatException on the formatted Infinity.
     */
    @Test
    void zeroCreateCountGivesRateZero() {
        UserDayLossBean bean = new UserDayLossBean();
        bean.setId("7");
        bean.setUserCreateNum(0);
        Map<String, UserDayLossBean> map = new HashMap<>(Collections.singletonMap("7", bean));

        ComputeUtil.computeLossUnLoginUserNum(new HashSet<>(Collections.singleton(new UserLossBean("7", null))), map);

        assertEquals(1, map.get("7").getUnLoginUserNum());
        assertEquals(0f, map.get("7").getDayLoss());
        assertEquals(0f, ComputeUtil.retainFourDecimal(0f / 0));
        assertEquals(0.3083f, ComputeUtil.retainFourDecimal(37f / 120));
    }
}
