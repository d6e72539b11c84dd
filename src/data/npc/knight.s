text 暗黑武士：黑暗终将笼罩大地。
close
halt
