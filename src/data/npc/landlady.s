cmp H事件 L39
jne stings
text 老板娘：峡谷里的毒蜂伤了我的客人，我要做解药。
give 毒蜂之刺
set H事件 L40
text 老板娘：帮我收集5根毒蜂之刺吧。
close
halt
stings:
cmp H事件 L40
jne plain
cmp B毒蜂之刺 L5
jlt notyet
done 毒蜂之刺
done 毒蜂刺
set B毒蜂之刺 L0
text 老板娘：有了解药，客人们都得救了。山洞小屋的门我已经封上了。
set H事件 L41
text 老板娘：峡谷北边的古道通往地下城，去找那里的守门人吧。
set H事件 L42
close
halt
notyet:
text 老板娘：毒蜂之刺还不够5根。
close
halt
plain:
text 老板娘：客官，要住店吗？
close
halt
