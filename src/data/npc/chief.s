cmp H事件 L0
jne later
text 村长：玩家，你终于来了。北边有座修道院，修女正在等你。
text 村长：看到两座天使雕像，就离修道院不远了。
give 修道院
set H事件 L1
set N村长 L1
close
halt
later:
text 村长：修道院就在小镇北边。
close
halt
