cmp H事件 L44
jne shop
text 铁匠：我在这里用熔岩炼剑。北边的密道通往山洞小屋，回镇上再来找我吧。
set H事件 L45
close
halt
shop:
cmp M L83
jne plain
cmp H事件 L45
jne diamonds
text 铁匠：你回来了。我还缺7颗无暇钻石来打造一把好剑。
give 钻石
set H事件 L46
text 铁匠：试炼之地里就有，路在深林南边。
close
halt
diamonds:
cmp H事件 L46
jne plain
cmp B无暇钻石 L7
jlt plain
done 钻石
set B无暇钻石 L0
text 铁匠：好钻石！我会用它们给你打造一把好剑。
set H事件 L47
text 铁匠：修道院又出事了，快去看看修女吧。
set H事件 L48
close
halt
plain:
text 铁匠：好武器能让你事半功倍，去商人那里看看吧。
close
halt
