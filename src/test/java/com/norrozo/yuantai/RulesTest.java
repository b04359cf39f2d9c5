package com.norrozo.yuantai;

import com.norrozo.yuantai.bean.BlogInfo;
import com.norrozo.yuantai.bean.City;
import com.norrozo.yuantai.bean.House;
import com.norrozo.yuantai.bean.User;
import com.norrozo.yuantai.utils.StringUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest {

    // A page's URL gets the user's account, community and house after "?" or, with a query, "&".
    @Test
    public void itemUrlAddsTheUser() {
        assertEquals("http://h/web/A.html?account=138&communityID=1&houseID=111101",
                StringUtil.getItemUrl("http://h/web/A.html", "138", "1", "111101"));
        assertEquals("http://h/web/N.html?page=notice&id=2&account=138&communityID=1&houseID=111101",
                StringUtil.getItemUrl("http://h/web/N.html?page=notice&id=2", "138", "1", "111101"));
    }

    // A missing key stops a list at the entries read before it; a login answer without one gives no user.
    @Test
    public void parsersStopAtAMissingKey() throws Exception {
        String post = "{\"BLOG_ID\":\"1\",\"USER_ID\":\"u\",\"GOOD\":\"0\",\"Bad\":\"0\",\"CONTENT\":\"c\","
                + "\"M_BLOG_COMMENTS_COUNT\":\"0\",\"M_BLOG_IMGs\":\"\",\"DisplayDate\":\"d\"}";
        assertEquals(1, BlogInfo.parser("[" + post + "," + post.replace("\"Bad\"", "\"Good\"") + "," + post + "]").size());
        String place = "{\"KEY\":\"1\",\"TXT\":\"t\",\"NAME\":\"n\"}";
        String noName = "{\"KEY\":\"2\",\"TXT\":\"t\"}";
        assertEquals(1, House.parser("[" + place + "," + noName + "]").size());
        List<City> cities = City.parser("[" + place + "," + noName + "]");
        assertEquals(1, cities.size());
        assertEquals("1", cities.get(0).getCityId());
        assertNull(User.parser(new JSONObject("{\"HOUSEID\":\"1\",\"COMMUNITYID\":\"1\"}")));
    }
}
