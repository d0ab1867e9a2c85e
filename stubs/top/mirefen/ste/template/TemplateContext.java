// 模版库的替代品（stub）：调用方填入的 名称 -> 值
package top.mirefen.ste.template;

import java.util.HashMap;

public class TemplateContext extends HashMap<String, Object> {
}
